package dreisoft.tresos.datamodel2.api.model;

import org.w3c.dom.Element;

/**
 * Stand-in for the host tool's transaction log: one value changed in a transaction.
 */
public class TransactionLog {
	final Element element;

	private final String transaction;

	private final String path;

	final String oldValue;

	private final String newValue;

	TransactionLog(String transaction, Element element, String path, String oldValue, String newValue) {
		this.transaction = transaction;
		this.element = element;
		this.path = path;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}

	@Override
	public String toString() {
		return transaction + ": " + path + " '" + oldValue + "' -> '" + newValue + "'";
	}
}
