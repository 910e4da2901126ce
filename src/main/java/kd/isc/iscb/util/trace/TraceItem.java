package kd.isc.iscb.util.trace;

/**
 * A frame of a trace: its parent, name and start time, and whether tracing is disabled under it
 * (a frame is disabled when it or one of its parents is).
 */
public class TraceItem {

	private final TraceItem parent;
	private final String name;
	private final long startTime = System.currentTimeMillis();
	private int disabled;

	public TraceItem(TraceItem parent, String name) {
		this.parent = parent;
		this.name = name;
	}

	public TraceItem getParent() {
		return parent;
	}

	public String getName() {
		return name;
	}

	public long getStartTime() {
		return startTime;
	}

	/** Disables tracing under this frame; calls nest with enableTrace(). */
	public synchronized void disableTrace() {
		disabled++;
	}

	public synchronized void enableTrace() {
		if (disabled > 0) {
			disabled--;
		}
	}

	public boolean isDisableTrace() {
		for (TraceItem t = this; t != null; t = t.parent) {
			synchronized (t) {
				if (t.disabled > 0) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return parent == null ? name : parent + " > " + name;
	}
}
