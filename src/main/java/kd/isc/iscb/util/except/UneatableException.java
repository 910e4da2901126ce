package kd.isc.iscb.util.except;

/**
 * Wraps an error that must reach the top and must not be swallowed on the way.
 */
public class UneatableException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UneatableException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
