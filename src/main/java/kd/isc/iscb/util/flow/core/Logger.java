package kd.isc.iscb.util.flow.core;

/** Receives the log of a running flow; only entries at or above the runtime's level reach it. */
public interface Logger {

	enum Level {
		INFO, WARN, ERROR, CONTROL
	}

	void log(Execution e, Level level, String message, Throwable error);
}
