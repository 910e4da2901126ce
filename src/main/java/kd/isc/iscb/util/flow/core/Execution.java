package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.script.context.Context;

/**
 * One run of a node (or of a flow, whose define id is "$"). As a script context its names are the
 * variables of the enclosing scopes, and "#RUNTIME" is the {@link FlowRuntime}.
 */
public interface Execution extends Context {

	String getId();

	ProcessElement getDefine();

	FlowRuntime getRuntime();

	Execution getParent();

	Object get(Variable var);

	/** Persisted with the runtime. */
	Object getProperty(String name);

	void setProperty(String name, Object value);

	/** Ends this execution (fires ON_TERMINATED); the caller stops the flow. */
	void terminate();

	/** Marks the business step done: the next run completes the node without running it again. */
	void completeBiz();

	/** The transition that led here, or null. */
	String getTransitionId();
}
