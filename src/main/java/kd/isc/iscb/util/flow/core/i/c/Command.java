package kd.isc.iscb.util.flow.core.i.c;

import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;

/**
 * A step of the handling of a failed node. The commands of a node run in ascending order; the engine adds
 * its own: {@link #ERROR_TRANSITION} (follow the node's ERROR transitions, if any), {@link #FAIL} (mark it
 * failed and suspend) and {@link #SUSPEND} (only reached by a jump: keep it suspended, e.g. for a retry).
 */
public abstract class Command {
	public static final int CONTINUE = 1, DONE = 0;
	public static final int ERROR_TRANSITION = 26500000, FAIL = 26800000, SUSPEND = 27000000;

	private final int order;

	public Command(int order) {
		this.order = order;
	}

	public final int getOrder() {
		return order;
	}

	/** Returns {@link #CONTINUE} for the next command, {@link #DONE} to stop, or the order of the command to go to. */
	public abstract int invoke(ExecutionImpl e);
}
