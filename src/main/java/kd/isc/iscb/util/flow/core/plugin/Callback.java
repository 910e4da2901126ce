package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

/** Makes a node wait after its application until data is injected and the execution is signalled. */
public interface Callback {

	void compile(VariableScope scope);

	/** Takes the data sent to the waiting execution; true if it may continue. */
	boolean inject(Execution e, Object params);
}
