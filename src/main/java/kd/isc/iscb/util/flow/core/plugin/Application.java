package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

/** The work of a node. */
public interface Application {

	/** Called once when the flow is built, with the node as scope. */
	void compile(VariableScope scope);

	void invoke(Execution e);
}
