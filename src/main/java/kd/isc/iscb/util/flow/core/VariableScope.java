package kd.isc.iscb.util.flow.core;

/** A place in a flow definition where variables can be looked up (a flow or one of its nodes). */
public interface VariableScope {

	/** The variable with this name visible here, or null. */
	Variable getVariable(String name);
}
