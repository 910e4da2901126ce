/*
 * Unchecked business exception that can carry a string payload, set after construction.
 */
package kd.isc.iscb.util.except;

/**
 * The main (unchecked) business exception; may carry an extra data payload.
 */
public class IscBizException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept apart from the message; it stays null until setData is called.
	 */
	private String data;

	public IscBizException(String message) {
		super(message);
	}

	public IscBizException(Throwable cause) {
		// Uses the cause's getMessage, or its toString when that is null; a null cause gives a
		// null message.
		super(cause == null ? null : cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}

	public IscBizException(String message, Throwable cause) {
		super(message, cause);
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
}
