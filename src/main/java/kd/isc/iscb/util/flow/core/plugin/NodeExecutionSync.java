package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.VariableScope;

/** Hooks called at each state change of a node execution. */
public interface NodeExecutionSync {

	/** Id of a new execution of {@code define}, or null for the engine's own. */
	String newId(VariableScope define, FlowRuntime runtime);

	/** The execution was created (a transition led to the node). */
	void begin(Execution e);

	/** The node is about to run. */
	void ready(Execution e);

	/** The node's application finished. */
	void started(Execution e);

	void complete(Execution e);

	/** The execution is kept suspended (to be retried later). */
	void suspend(Execution e);

	/** A waiting execution was signalled. */
	void resume(Execution e);

	void fail(Execution e);

	void terminate(Execution e);

	/** A failed execution runs again. */
	void reenter(Execution e);

	/** The execution was left by a manual jump. */
	void leapOver(Execution e);
}
