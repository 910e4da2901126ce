package kd.isc.iscb.util.connector;

/** The state of one item checked or prepared when a remote environment is initialised. */
public class InitResult {

	private final boolean success;
	private final String message;

	public InitResult(boolean success, String message) {
		this.success = success;
		this.message = message;
	}

	@Override
	public String toString() {
		return (success ? "OK" : "FAILED") + (message == null ? "" : ": " + message);
	}
}
