package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/** Builds a node; a node with child nodes is a block whose children form a nested flow. */
public class NodeBuilder {
	private final FlowBuilder flow;
	final String id, title;
	Application application;
	Callback callback;
	final Map<Event, List<Listener>> listeners = new LinkedHashMap<>();
	final Map<String, Object> attributes = new HashMap<>();
	final List<Command> commands = new ArrayList<>();
	final List<NodeBuilder> children = new ArrayList<>();
	boolean block;
	String listVar;
	String[] inputVars, returnVars;

	NodeBuilder(FlowBuilder flow, String id, String title) {
		this.flow = flow;
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public FlowBuilder getFlowBuilder() {
		return flow;
	}

	/** Variables are those of the flow, whatever block the node is in. */
	public VariableBuilder getVariable(String name) {
		return flow.getVariable(name);
	}

	/** A node that runs the application and goes on. */
	public void biz(Application app) {
		this.application = app;
	}

	/** A node that runs the application, then waits until the callback takes data and it is signalled. */
	public void biz(Application app, Callback callback) {
		this.application = app;
		this.callback = callback;
	}

	public void listener(Event event, Listener listener) {
		FlowBuilder.add(listeners, event, listener);
	}

	/** Makes this node a loop block: its children run once per element of listVar. */
	public void childrenMultiInstance(String listVar, String[] inputVars, String[] returnVars) {
		this.block = true;
		this.listVar = listVar;
		this.inputVars = inputVars;
		this.returnVars = returnVars;
	}

	/** Adds a child node (the node becomes a block). */
	public NodeBuilder node(String id, String title) {
		block = true;
		NodeBuilder nb = flow.register(new NodeBuilder(flow, id, title));
		children.add(nb);
		return nb;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/** Adds a command to the handling of a failure of this node. */
	public void command(Command command) {
		commands.add(command);
	}
}
