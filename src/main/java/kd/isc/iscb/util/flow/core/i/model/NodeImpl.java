/*
 * A built node. FlowBuilder fills the final fields in the constructor, then sets child, the loop
 * settings and the two flags, and appends outgoing transitions while building. The flow field is
 * the FlowImpl of the node's own level: getVariable delegates to it, and build compares it to
 * forbid transitions across levels.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/** A node of a flow definition. Filled by the FlowBuilder, unchanged afterwards. */
public class NodeImpl implements Node {
	public final FlowImpl flow;
	public final String id, title;
	public final Application application;
	public final Callback callback;
	public final Map<Event, List<Listener>> listeners;
	public final Map<String, Object> attributes;
	public final List<Command> commands;
	/**
	 * Outgoing transitions of every type, in the order they were declared.
	 */
	public final List<TransitionImpl> out = new ArrayList<>();
	/** The nested flow of a block, or null. */
	public FlowImpl child;
	/** Loop block: the list variable, and the variables copied in and merged back. */
	public String listVar;
	/**
	 * Copied from the builder; FlowBuilder replaces null with an empty array for block nodes only.
	 */
	public String[] inputVars, returnVars;
	/**
	 * When hasIncoming is false, this is a start node of its level. compensation is set when any
	 * COMPENSATION transition targets the node.
	 */
	public boolean hasIncoming, compensation;

	public NodeImpl(FlowImpl flow, String id, String title, Application application, Callback callback,
			Map<Event, List<Listener>> listeners, Map<String, Object> attributes, List<Command> commands) {
		this.flow = flow;
		this.id = id;
		this.title = title;
		this.application = application;
		this.callback = callback;
		this.listeners = listeners;
		this.attributes = attributes;
		this.commands = commands;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public FlowImpl getFlow() {
		return flow;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Variable getVariable(String name) {
		// Nested flows share the root's variable map, so this gives the same result at every
		// level.
		return flow.getVariable(name);
	}

	public Application getApplication() {
		return application;
	}

	public Callback getCallback() {
		return callback;
	}

	public Collection<NodeImpl> getChildren() {
		// A plain node returns an empty list; a block returns its children in the order they were
		// added.
		return child == null ? Collections.<NodeImpl>emptyList() : child.nodes.values();
	}

	public boolean isCompensation() {
		return compensation;
	}

	@Override
	public String toString() {
		return title + "(" + id + ")";
	}
}
