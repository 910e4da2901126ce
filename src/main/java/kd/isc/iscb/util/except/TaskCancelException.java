package kd.isc.iscb.util.except;

/**
 * Thrown when a running task was cancelled.
 */
public class TaskCancelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TaskCancelException(String message) {
		super(message);
	}
}
