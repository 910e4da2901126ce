package kd.isc.iscb.util.script.core;

/** An error raised by a script (throw, syntax or run-time error). */
public class ScriptError extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final transient Object value;

	public ScriptError(String message) {
		this(message, null, null);
	}

	public ScriptError(String message, Object value, Throwable cause) {
		super(message, cause);
		this.value = value;
	}

	/** The value given to throw, if any. */
	public Object getValue() {
		return value;
	}
}
