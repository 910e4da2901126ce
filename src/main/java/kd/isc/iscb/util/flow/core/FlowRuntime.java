package kd.isc.iscb.util.flow.core;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.script.context.Context;

/** A running (or saved) instance of a flow. As a script context its names are the flow variables. */
public interface FlowRuntime extends Context {

	enum State {
		Created, Running, Waiting, Suspended, Closed, Terminated
	}

	interface Service {
		/** Ends the execution {@code key} (an execution id or the id of a node being run) and starts the target nodes. */
		void jumpTo(String key, String[] targets);
	}

	String getId();

	Flow getFlow();

	/** Assigns the input variables in order. */
	void prepare(Object[] inputs);

	/** Hands params to the callback of a waiting execution; true if it may now be signalled. */
	boolean prepare(String executionId, Object params);

	/** Continues a waiting execution and runs the flow on. */
	void signal(String executionId);

	/** Runs until the flow ends or every path waits or fails; failed executions are retried. */
	void resume();

	void terminate();

	boolean isClosed();

	boolean isTerminated();

	/** True if an execution failed and the flow waits to be resumed or terminated. */
	boolean isSuspended();

	boolean isRunning();

	State getState();

	Throwable getError();

	Execution getExecution(String id);

	Execution getLastExecution();

	List<Object> getOutput();

	Object getProperty(String name);

	void setProperty(String name, Object value);

	Object getTransientProperty(String name);

	void setTransientProperty(String name, Object value);

	void setLoggerLevel(Logger.Level level);

	Map<String, Object> toJson();

	Service getService();
}
