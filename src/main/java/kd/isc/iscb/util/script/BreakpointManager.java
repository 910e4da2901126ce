package kd.isc.iscb.util.script;

import java.util.concurrent.atomic.AtomicReference;

/** Gives predefined breakpoints to programs when they are compiled. */
public interface BreakpointManager {
	AtomicReference<BreakpointManager> REF = new AtomicReference<BreakpointManager>();

	void attachBreakpoints(DebuggableResource resource);
}
