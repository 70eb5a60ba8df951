package dreisoft.tresos.lib2.api.log;

/**
 * Stand-in for the host tool's operation status: a message that is OK or not.
 */
public class APIOperationStatus {
	private final boolean ok;

	private final String message;

	public APIOperationStatus(boolean ok, String message) {
		this.ok = ok;
		this.message = message;
	}

	public boolean isOk() {
		return ok;
	}

	@Override
	public String toString() {
		return (ok ? "OK: " : "ERROR: ") + message;
	}
}
