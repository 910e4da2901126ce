package kd.isc.iscb.util.script;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** Gives predefined breakpoints to programs when they are compiled. */
public interface BreakpointManager {
	AtomicReference<BreakpointManager> REF = new AtomicReference<BreakpointManager>();
	/** The current account id, handed in with the manager: a program's resource id ends with it. */
	AtomicReference<Supplier<String>> ACCOUNT_ID = new AtomicReference<Supplier<String>>();

	void attachBreakpoints(DebuggableResource resource);
}
