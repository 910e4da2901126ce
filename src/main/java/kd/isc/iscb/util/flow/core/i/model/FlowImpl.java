/*
 * Serves a built flow definition to runtimes and lookups. newInstance and fromJson always start
 * from the root, so a runtime covers the whole tree even when a nested flow is asked for one. Node
 * and variable lookups go through maps shared with the root, so any node of any level is found
 * from any level. Every FlowImpl reports the id "$", whether it is the root or a block's nested
 * flow.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.runtime.FlowRuntimeImpl;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

/**
 * A flow definition, or the nested flow of a block (then {@link #owner} is the block node). Nested flows share
 * the variables, attributes and the node index of the root. Filled by the FlowBuilder, unchanged afterwards.
 */
public class FlowImpl implements Flow, ProcessElement {
	public final FlowImpl root;
	public final NodeImpl owner;
	public final String title;
	/** The nodes of this level, in the order they were added. */
	public final Map<String, NodeImpl> nodes = new LinkedHashMap<>();
	public Map<String, Object> attributes;
	public Map<String, VariableImpl> variables;
	public List<VariableImpl> inputs, outputs;
	public Map<String, NodeImpl> allNodes;
	public Map<Event, List<Listener>> listeners;
	public NodeExecutionSync sync;
	public Logger logger;

	public FlowImpl(FlowImpl root, NodeImpl owner, String title) {
		// A null root marks a top-level flow, which becomes its own root.
		this.root = root == null ? this : root;
		this.owner = owner;
		this.title = title;
		// These are references, not copies, taken at construction, so the root must have them set
		// before a nested flow is made. Listeners, sync and logger are not taken over and stay
		// null in a nested flow.
		if (root != null) {
			attributes = root.attributes;
			variables = root.variables;
			inputs = root.inputs;
			outputs = root.outputs;
			allNodes = root.allNodes;
		}
	}

	public FlowRuntime newInstance(String id) {
		return new FlowRuntimeImpl(root, id);
	}

	public FlowRuntime fromJson(Map<String, Object> json) {
		return FlowRuntimeImpl.fromJson(root, json);
	}

	public String getId() {
		return "$";
	}

	public String getTitle() {
		return title;
	}

	public Flow getFlow() {
		return this;
	}

	public NodeImpl getNode(String id) {
		return allNodes.get(id);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Map<String, Object> getAttributes() {
		return attributes;
	}

	public List<VariableImpl> getInputVariables() {
		return inputs;
	}

	public List<VariableImpl> getOutputVariables() {
		return outputs;
	}

	public Variable getVariable(String name) {
		return variables.get(name);
	}

	public Map<String, VariableImpl> getVariables() {
		return variables;
	}

	public boolean hasAsyncNodes() {
		// Scans the nodes of all levels and stops at the first one with a callback, that is, a
		// node that waits to be signalled.
		for (NodeImpl n : allNodes.values()) {
			if (n.callback != null) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return title;
	}
}
