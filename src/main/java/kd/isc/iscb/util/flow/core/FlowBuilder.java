/*
 * Collects a flow's variables, nodes, transitions, listeners, sync and logger in mutable builders,
 * and build() turns them into FlowImpl, NodeImpl and TransitionImpl objects. Node ids are checked
 * as they are registered, through one flow-wide index that NodeBuilder also uses for block
 * children. build() creates the variables first, then the node tree recursively, then wires the
 * transitions, which may only join nodes of the same level. Once all nodes and transitions are in
 * place, it compiles each node's application and callback. Attribute, listener and command
 * collections are copied into the built objects.
 */
package kd.isc.iscb.util.flow.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

/**
 * Builds a {@link Flow}. Node ids are unique in the whole flow, blocks included; a transition joins two nodes
 * of the same level. Nodes without incoming transitions are where a flow (or block) starts.
 */
public class FlowBuilder {
	private final String id, title;
	private boolean subFlow;
	private final Map<String, Object> attributes = new LinkedHashMap<>();
	/**
	 * Declaration order is kept here, and build() uses it for the order of the input and output
	 * lists.
	 */
	private final Map<String, VariableBuilder> variables = new LinkedHashMap<>();
	/**
	 * Top-level nodes only; block children are held by their NodeBuilder.
	 */
	private final List<NodeBuilder> nodes = new ArrayList<>();
	/**
	 * Every node of every level, used to reject a duplicate id anywhere in the tree.
	 */
	private final Map<String, NodeBuilder> allNodes = new HashMap<>();
	/**
	 * Endpoints are resolved only in build(), so a transition may name nodes that are added later.
	 */
	private final List<TransitionBuilder> transitions = new ArrayList<>();
	/**
	 * Listeners per event, in registration order.
	 */
	private final Map<Event, List<Listener>> listeners = new LinkedHashMap<>();
	private NodeExecutionSync sync;
	private Logger logger;

	public FlowBuilder(String id, String title) {
		this.id = id;
		this.title = title;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public boolean isSubFlow() {
		return subFlow;
	}

	public void setSubFlow(boolean subFlow) {
		this.subFlow = subFlow;
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	/** Declares a variable; input and output variables keep the order of declaration. */
	public VariableBuilder variable(String name, DataType type, boolean input, boolean output, Object initValue) {
		// A duplicate name throws before anything is stored, so the first declaration stays in
		// effect.
		if (variables.containsKey(name)) {
			throw new IllegalArgumentException("变量（" + name + "）重复定义。");
		}
		VariableBuilder vb = new VariableBuilder(name, type, input, output, initValue);
		variables.put(name, vb);
		return vb;
	}

	public VariableBuilder getVariable(String name) {
		return variables.get(name);
	}

	public NodeBuilder node(String id, String title) {
		// Registering before adding means a duplicate id throws without the node joining the
		// top-level list.
		NodeBuilder nb = register(new NodeBuilder(this, id, title));
		nodes.add(nb);
		return nb;
	}

	NodeBuilder register(NodeBuilder nb) {
		// This index is shared with block children, so a child cannot reuse a top-level id, nor
		// the other way round.
		if (allNodes.put(nb.id, nb) != null) {
			throw new IllegalArgumentException("节点ID（" + nb.id + "）重复。");
		}
		return nb;
	}

	public TransitionBuilder transition(String id, String from, String to, Transition.Type type) {
		// Neither endpoint is checked here; an unknown id only fails later, in build().
		TransitionBuilder tb = new TransitionBuilder(this, id, from, to, type);
		transitions.add(tb);
		return tb;
	}

	public void listener(Event event, Listener listener) {
		add(listeners, event, listener);
	}

	public void setNodeExecutionSync(NodeExecutionSync sync) {
		this.sync = sync;
	}

	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Flow build() {
		// A null root makes the flow its own root, and a null owner marks it as not belonging to a
		// block.
		FlowImpl flow = new FlowImpl(null, null, title);
		// The copy keeps later setAttribute calls on the builder from reaching the built flow.
		flow.attributes = Collections.unmodifiableMap(new LinkedHashMap<>(attributes));
		Map<String, VariableImpl> vars = new LinkedHashMap<>();
		List<VariableImpl> inputs = new ArrayList<>(), outputs = new ArrayList<>();
		// Iterating in declaration order makes the inputs list match the positions that
		// prepare(Object[]) assigns in order.
		for (VariableBuilder vb : variables.values()) {
			VariableImpl v = new VariableImpl(vb.name, vb.title, vb.type, vb.input, vb.output, vb.initValue,
					new HashMap<>(vb.attributes));
			vars.put(v.getName(), v);
			if (vb.input) inputs.add(v);
			if (vb.output) outputs.add(v);
		}
		flow.variables = Collections.unmodifiableMap(vars);
		flow.inputs = Collections.unmodifiableList(inputs);
		flow.outputs = Collections.unmodifiableList(outputs);
		// These fields must be set before buildNodes, because a nested FlowImpl copies the root's
		// attributes, variables, inputs, outputs and allNodes references when it is constructed.
		// Set later, a nested flow would hold null.
		flow.allNodes = new HashMap<>();
		flow.listeners = copy(listeners);
		flow.sync = sync;
		flow.logger = logger;
		buildNodes(flow, nodes);
		for (TransitionBuilder tb : transitions) {
			// Both ids are looked up in the index of all levels; an unknown id throws, naming the
			// transition.
			NodeImpl from = node(flow, tb.from, tb.id), to = node(flow, tb.to, tb.id);
			// Each node's flow is the FlowImpl of its own level, so linking a top-level node to a
			// block child is rejected.
			if (from.flow != to.flow) {
				throw new IllegalArgumentException("连线（" + tb.id + "）连接了不同层次的节点。");
			}
			// Outgoing transitions are appended to the source node in declaration order.
			from.out.add(new TransitionImpl(tb.id, tb.type, from, to, tb.condition));
			if (tb.type == Transition.Type.COMPENSATION) {
				// The target is flagged, which is what Node.isCompensation reports.
				to.compensation = true;
			}
			// Nodes never reached here keep hasIncoming false and are the start nodes of their
			// level.
			to.hasIncoming = true;
		}
		// Compiling waits until every node and transition exists. The index is a HashMap, so the
		// order in which nodes are compiled is not fixed.
		for (NodeImpl n : flow.allNodes.values()) {
			if (n.application != null) n.application.compile(n);
			if (n.callback != null) n.callback.compile(n);
		}
		return flow;
	}

	private static NodeImpl node(FlowImpl flow, String id, String transId) {
		// A single root index serves lookups for every nesting level.
		NodeImpl n = flow.allNodes.get(id);
		if (n == null) {
			throw new IllegalArgumentException("连线（" + transId + "）的节点（" + id + "）不存在。");
		}
		return n;
	}

	private static void buildNodes(FlowImpl flow, List<NodeBuilder> builders) {
		for (NodeBuilder nb : builders) {
			// The sort works on a copy and is stable, so orders 5, 1, 5 become 1, 5, 5 with the
			// two 5s kept in insertion order.
			List<Command> commands = new ArrayList<>(nb.commands);
			Collections.sort(commands, new Comparator<Command>() {
				public int compare(Command a, Command b) {
					return Integer.compare(a.getOrder(), b.getOrder());
				}
			});
			NodeImpl n = new NodeImpl(flow, nb.id, nb.title, nb.application, nb.callback, copy(nb.listeners),
					Collections.unmodifiableMap(new HashMap<>(nb.attributes)), Collections.unmodifiableList(commands));
			// Registers the node at its own level, in order.
			flow.nodes.put(n.id, n);
			// Also registered in the root index, so getNode finds block children from any level.
			flow.root.allNodes.put(n.id, n);
			if (nb.block) {
				// The nested flow is created with the root, so it takes over the root's shared
				// maps.
				n.child = new FlowImpl(flow.root, n, nb.title);
				n.listVar = nb.listVar;
				// Null arrays become empty, so later readers need no null check.
				n.inputVars = nb.inputVars == null ? new String[0] : nb.inputVars;
				n.returnVars = nb.returnVars == null ? new String[0] : nb.returnVars;
				// Recursion fills the child's own nodes map; the child uses the same root index.
				buildNodes(n.child, nb.children);
			}
		}
	}

	/**
	 * Each list is copied and wrapped as unmodifiable; the listener objects themselves are shared.
	 */
	private static Map<Event, List<Listener>> copy(Map<Event, List<Listener>> map) {
		Map<Event, List<Listener>> r = new HashMap<>();
		for (Map.Entry<Event, List<Listener>> e : map.entrySet()) {
			r.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
		}
		return r;
	}

	/**
	 * Creates a list the first time an event is used; NodeBuilder reuses this for node listeners.
	 */
	static void add(Map<Event, List<Listener>> map, Event event, Listener listener) {
		List<Listener> list = map.get(event);
		if (list == null) {
			map.put(event, list = new ArrayList<>());
		}
		list.add(listener);
	}
}
