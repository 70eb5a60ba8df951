package dreisoft.tresos.datamodel2.api.model;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the host tool's data model context: one element of a configuration held as a DOM
 * tree. An element with child elements is a container, one with {@code type="list"} a list, and
 * the text of any other its value. A module's configuration is the element whose attribute
 * {@code schema} holds the module's schema path. XPath expressions are evaluated with
 * javax.xml.xpath from this element and never create nodes. Values changed with
 * {@link #setValue} while a transaction is open are logged, and undone by a rollback.
 */
public class DCtxt {
	/** options of the context */
	public class Options {
		private boolean existingNodesOnly;

		public boolean getExistingNodesOnly() {
			return existingNodesOnly;
		}

		public void setExistingNodesOnly(boolean existingNodesOnly) {
			this.existingNodesOnly = existingNodesOnly;
		}
	}

	/** XPath access from this context's element */
	public class XPathAccess {
		/** @return the first element the expression selects, or null */
		public DCtxt get(String expr) {
			try {
				NodeList nodes = (NodeList) evaluate(expr, XPathConstants.NODESET);
				return (nodes.getLength() > 0 && nodes.item(0) instanceof Element)
						? new DCtxt((Element) nodes.item(0), transaction) : null;
			} catch (XPathExpressionException e) {
				return null; // no node set, or no valid expression
			}
		}

		/**
		 * @return the values of the nodes the expression selects, or the expression's value as
		 *         a string when it selects no nodes but computes one
		 */
		public String[] getValues(String expr) throws XPathExpressionException {
			NodeList nodes;
			try {
				nodes = (NodeList) evaluate(expr, XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				return new String[] { (String) evaluate(expr, XPathConstants.STRING) };
			}
			String[] values = new String[nodes.getLength()];
			for (int i = 0; i < values.length; i++) {
				values[i] = nodes.item(i).getTextContent().trim();
			}
			return values;
		}
	}

	/** the kind of this context's element */
	public class Kind {
		public boolean isCtr() {
			return !isLst() && element.getElementsByTagName("*").getLength() > 0;
		}

		public boolean isLst() {
			return "list".equals(element.getAttribute("type"));
		}
	}

	/** the open transaction, shared by all contexts of one configuration */
	private static class Transaction {
		private String name;

		private final List<TransactionLog> logs = new ArrayList<>();
	}

	public final Options opt = new Options();

	public final XPathAccess xpath = new XPathAccess();

	public final Kind ctr = new Kind();

	private final Element element;

	private final Transaction transaction;

	/** @param xml the configuration as XML; its root element becomes this context */
	public DCtxt(String xml) throws Exception {
		this(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement(),
				new Transaction());
	}

	private DCtxt(Element element, Transaction transaction) {
		this.element = element;
		this.transaction = transaction;
	}

	private Object evaluate(String expr, QName type) throws XPathExpressionException {
		return XPathFactory.newInstance().newXPath().evaluate(expr, element, type);
	}

	/** @return the path of element names from the root, like {@code /ecu/Mem/MemGeneral} */
	public String getPath() {
		String path = "";
		for (Node node = element; node instanceof Element; node = node.getParentNode()) {
			path = "/" + node.getNodeName() + path;
		}
		return path;
	}

	/** @return the path in the given form; "ASPath" is the only form known here, else null */
	public String getPath(String form) {
		return "ASPath".equals(form) ? "ASPath:" + getPath() : null;
	}

	/** @return the module configurations in this configuration whose schema path is the given one */
	public List<DCtxt> getFromSchema(String schemaPath) {
		List<DCtxt> result = new ArrayList<>();
		NodeList elements = element.getOwnerDocument().getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element candidate = (Element) elements.item(i);
			if (schemaPath.equals(candidate.getAttribute("schema"))) {
				result.add(new DCtxt(candidate, transaction));
			}
		}
		return result;
	}

	/** sets the value of this context's element, logged when a transaction is open */
	public void setValue(String value) {
		if (transaction.name != null) {
			transaction.logs.add(new TransactionLog(transaction.name, element, getPath(),
					element.getTextContent(), value));
		}
		element.setTextContent(value);
	}

	public void startTransaction(String name) {
		transaction.name = name;
		transaction.logs.clear();
	}

	public void finishTransaction() {
		transaction.name = null;
	}

	/** undoes the changes logged since the transaction started, last first */
	public void rollbackTransaction() {
		for (int i = transaction.logs.size() - 1; i >= 0; i--) {
			TransactionLog log = transaction.logs.get(i);
			log.element.setTextContent(log.oldValue);
		}
		transaction.logs.clear();
		transaction.name = null;
	}

	/** @return the logs of the open or last finished transaction */
	public List<TransactionLog> getTransactionLogs() {
		return new ArrayList<>(transaction.logs);
	}
}
