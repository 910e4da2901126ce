// Stand-in for the host platform's API (kd.bos): the host's base exception.
package kd.bos.exception;

public class KDException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final ErrorCode errorCode;

	public KDException(Throwable cause, ErrorCode code) {
		super(code.getMessage() + (cause == null ? "" : ": " + cause.getMessage()), cause);
		this.errorCode = code;
	}

	public KDException(ErrorCode code) {
		this(null, code);
	}

	public ErrorCode getErrorCode() { return errorCode; }
}
