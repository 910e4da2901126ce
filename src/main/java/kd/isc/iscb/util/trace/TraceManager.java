package kd.isc.iscb.util.trace;

/**
 * The current trace frame of each thread. A tracer (the platform's TraceStack) enters a frame with
 * set(item) and restores the previous one with set(previous) when the frame ends.
 */
public final class TraceManager {

	private static final ThreadLocal<TraceItem> CURRENT = new ThreadLocal<TraceItem>();

	private TraceManager() {
	}

	/** The frame of this thread, or null when none. */
	public static TraceItem current() {
		return CURRENT.get();
	}

	/** Makes item the frame of this thread (null: none) and returns the previous one. */
	public static TraceItem set(TraceItem item) {
		TraceItem previous = CURRENT.get();
		if (item == null) {
			CURRENT.remove();
		} else {
			CURRENT.set(item);
		}
		return previous;
	}

	/** Disables tracing under the current frame (nothing when the thread has none). */
	public static void disableTrace() {
		TraceItem item = CURRENT.get();
		if (item != null) {
			item.disableTrace();
		}
	}
}
