package kd.isc.iscb.util.flow.core;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

/** An immutable flow definition, made by {@link FlowBuilder#build()}. */
public interface Flow extends VariableScope, ObjectSizeIgnored {

	FlowRuntime newInstance(String id);

	/** Restores a runtime saved with {@link FlowRuntime#toJson()}. */
	FlowRuntime fromJson(Map<String, Object> json);

	String getTitle();

	/** A node of this flow or of any block inside it. */
	Node getNode(String id);

	Object getAttribute(String name);

	Map<String, Object> getAttributes();

	List<? extends Variable> getInputVariables();

	List<? extends Variable> getOutputVariables();

	Map<String, ? extends Variable> getVariables();

	boolean hasAsyncNodes();
}
