/*
 * Drives node executions through their statuses until every remaining one waits, fails or the flow
 * closes. run() repeatedly takes next() and passes it to step(), which fires listeners and sync
 * hooks, invokes the node's application and then parks the execution (WAITING, BLOCK) or completes
 * it through finish(). finish() and jump() create target executions in the same scope, and
 * checkScope() walks up closing emptied block instances and blocks, and finally the root. Failures
 * go through fail(), a chain of ordered commands. terminate() stops everything and runs
 * compensation nodes. toJson() and fromJson() save and rebuild the whole execution tree.
 */
package kd.isc.iscb.util.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

/**
 * Runs a flow on one thread. Live executions are kept in creation order; the run loop takes the first that
 * can go on until none can. A node execution is READY (to run), WAITING (for its callback), DONE (to complete),
 * BLOCK (its block's instances run) or FAILED; flow executions are BLOCK while their nodes run.
 */
public class FlowRuntimeImpl implements FlowRuntime {
	/**
	 * Status codes stored in ExecutionImpl.status; CLOSED executions are also removed from execs,
	 * and next() picks only READY and DONE ones.
	 */
	static final int READY = 0, WAITING = 1, DONE = 2, BLOCK = 3, FAILED = 4, TERMINATED = 5, CLOSED = 6;
	/**
	 * Selectors for hook(); each maps to one NodeExecutionSync method, and any value not listed
	 * there goes to leapOver.
	 */
	private static final int H_BEGIN = 0, H_READY = 1, H_STARTED = 2, H_COMPLETE = 3, H_SUSPEND = 4, H_RESUME = 5,
			H_FAIL = 6, H_TERMINATE = 7, H_REENTER = 8, H_LEAP_OVER = 9;

	final FlowImpl flow;
	private final String id;
	/**
	 * Set to Running while the loop runs, then recomputed by computeState(): Closed, Suspended or
	 * Waiting.
	 */
	private volatile State state = State.Created;
	/**
	 * Counter for engine-made ids; it is saved by toJson(), so ids made after fromJson() continue
	 * from the saved value.
	 */
	private int seq;
	/**
	 * Live executions by id; insertion order is creation order, which next() uses to pick the
	 * earliest runnable one and fromJson() uses to find parents already rebuilt.
	 */
	final Map<String, ExecutionImpl> execs = new LinkedHashMap<>();
	ExecutionImpl root;
	private Map<String, Object> props = new LinkedHashMap<>();
	/**
	 * Unlike props, these are left out of toJson().
	 */
	private final Map<String, Object> transients = new HashMap<>();
	/** Nodes completed at the top level that have compensation transitions, in order. */
	private List<Object> done = new ArrayList<>();
	/**
	 * log() drops messages whose level ordinal is below this one.
	 */
	private Logger.Level level = Logger.Level.INFO;
	/**
	 * error is the latest failure passed to fail() (read by getError()); runError is the first
	 * execution suspended in the current run, rethrown when the run ends.
	 */
	private Throwable error, runError;
	private ExecutionImpl last;

	/**
	 * The root gets a default status of READY, so the first run() starts the flow.
	 */
	public FlowRuntimeImpl(FlowImpl flow, String id) {
		this.flow = flow;
		this.id = id;
		root = new ExecutionImpl(this, newId(flow), flow, null);
		root.vars = new LinkedHashMap<>();
		for (VariableImpl v : flow.variables.values()) {
			root.vars.put(v.getName(), initValue(v));
		}
		execs.put(root.id, root);
	}

	/**
	 * Leaves root null and execs empty; fromJson() fills them in.
	 */
	private FlowRuntimeImpl(FlowImpl flow, String id, boolean restore) {
		this.flow = flow;
		this.id = id;
	}

	/**
	 * A String[] initial value becomes a list for an array variable, or else its first element
	 * (null if empty), then is narrowed by the type; e.g. {"7","8"} on a scalar gives "7".
	 */
	private static Object initValue(VariableImpl v) {
		Object init = v.getInitValue();
		if (init instanceof String[]) {
			String[] a = (String[]) init;
			init = v.isArray() ? Arrays.asList(a) : a.length == 0 ? null : a[0];
		}
		return init == null || v.getType() == null ? init : v.getType().narrow(init);
	}

	/**
	 * The sync plugin may supply the id; when it returns null, the counter is used.
	 */
	private String newId(ProcessElement define) {
		String s = flow.sync == null ? null : flow.sync.newId(define, this);
		return s != null ? s : String.valueOf(++seq);
	}

	public String getId() {
		return id;
	}

	public Flow getFlow() {
		return flow;
	}

	public Object get(String name) {
		return root.get(name);
	}

	public boolean set(String name, Object value) {
		return root.set(name, value);
	}

	public boolean contains(String name) {
		return root.contains(name);
	}

	/**
	 * Inputs are assigned by position; surplus inputs or input variables are ignored, e.g. three
	 * inputs against two declared inputs set only two variables.
	 */
	public void prepare(Object[] inputs) {
		List<VariableImpl> vars = flow.inputs;
		for (int i = 0, n = inputs == null ? 0 : Math.min(inputs.length, vars.size()); i < n; i++) {
			root.set(vars.get(i).getName(), inputs[i]);
		}
	}

	/**
	 * Only hands data to the callback; the status stays WAITING until signal() is called.
	 */
	public boolean prepare(String executionId, Object params) {
		ExecutionImpl e = find(executionId);
		NodeImpl n = (NodeImpl) e.define;
		if (n.callback == null || e.status != WAITING) {
			throw new IllegalStateException("执行（" + e + "）没有在等待。");
		}
		last = e;
		return n.callback.inject(e, params);
	}

	/**
	 * Marks the execution DONE so the run loop completes it and follows its normal transitions.
	 */
	public void signal(String executionId) {
		ExecutionImpl e = find(executionId);
		if (e.status != WAITING) {
			throw new IllegalStateException("执行（" + e + "）没有在等待。");
		}
		e.status = DONE;
		hook(H_RESUME, e);
		run();
	}

	/**
	 * Every FAILED execution goes back to READY so its node runs again from the start, including
	 * its application.
	 */
	public void resume() {
		if (state == State.Closed || state == State.Terminated) {
			return;
		}
		for (ExecutionImpl e : new ArrayList<>(execs.values())) {
			if (e.status == FAILED) {
				e.status = READY;
				e.error = null;
				hook(H_REENTER, e);
			}
		}
		run();
	}

	/**
	 * On the first call the root moves to BLOCK and its start nodes are created; later calls only
	 * continue the loop. A listener, hook or application may stop the loop by terminating the
	 * flow, which changes state.
	 */
	private void run() {
		if (state == State.Closed || state == State.Terminated) {
			return;
		}
		state = State.Running;
		runError = null;
		try {
			if (root.status == READY) {
				root.status = BLOCK;
				fire(flow.listeners, Event.ON_READY, root);
				startScope(root, flow);
			}
			ExecutionImpl e;
			while (state == State.Running && (e = next()) != null) {
				step(e);
			}
		} catch (Throwable t) {
			// The state is still recomputed before an unexpected throwable leaves the loop.
			if (state == State.Running) {
				state = computeState();
			}
			throw t;
		}
		if (state != State.Running) {
			return; // terminated meanwhile
		}
		state = computeState();
		// Errors are rethrown only when the run ends suspended; an unchecked error is thrown as
		// is, a checked one wrapped.
		if (state == State.Suspended && runError != null) {
			fire(flow.listeners, Event.ON_SUSPENED, root);
			if (runError instanceof Error) throw (Error) runError;
			throw runError instanceof RuntimeException ? (RuntimeException) runError : new RuntimeException(runError);
		}
	}

	/**
	 * Waiting covers both executions waiting for callbacks and a flow with nothing left to run.
	 */
	private State computeState() {
		if (root.status == CLOSED) {
			return State.Closed;
		}
		for (ExecutionImpl e : execs.values()) {
			if (e.status == FAILED) {
				return State.Suspended;
			}
		}
		return State.Waiting;
	}

	/**
	 * WAITING, BLOCK and FAILED executions are skipped; the root is never stepped.
	 */
	private ExecutionImpl next() {
		for (ExecutionImpl e : execs.values()) {
			if ((e.status == READY || e.status == DONE) && e != root) {
				return e;
			}
		}
		return null;
	}

	/**
	 * A READY execution runs its listeners, hooks and application; it then either parks or becomes
	 * DONE and completes in the same call. A DONE execution skips straight to completion.
	 */
	private void step(ExecutionImpl e) {
		last = e;
		NodeImpl n = (NodeImpl) e.define;
		try {
			if (e.status == READY) {
				fire(n.listeners, Event.ON_READY, e);
				hook(H_READY, e);
				// Listeners and hooks may terminate the flow or jump away from this execution, so
				// it continues only while still running and READY.
				if (state != State.Running || e.status != READY) {
					return;
				}
				if (n.application != null) {
					n.application.invoke(e);
					if (state != State.Running || e.status != READY) {
						return;
					}
				}
				e.appStarted = true;
				hook(H_STARTED, e);
				if (n.callback != null) {
					e.status = WAITING;
					return;
				}
				if (n.child != null) {
					e.status = BLOCK;
					startBlock(e, n);
					return;
				}
				e.status = DONE;
			}
			fire(n.listeners, Event.ON_COMPLETED, e);
			hook(H_COMPLETE, e);
			log(e, Logger.Level.INFO, "节点（" + n.title + "）执行完成。", null);
			// Every normal transition whose condition holds is taken, so two matches start two
			// parallel branches, and none ends the branch.
			finish(e, select(n, Transition.Type.NORMAL, e));
		} catch (Throwable t) {
			// Throwables raised while the flow is being terminated or closed are passed to the
			// caller rather than handled as node failures.
			if (e.status == TERMINATED || state != State.Running || root.status == CLOSED) {
				throw t;
			}
			fail(e, t);
		}
	}

	/**
	 * The node's commands and the three built-ins are sorted by order. DONE stops; CONTINUE moves
	 * to the next; any other result restarts the search at the first command with that order, and
	 * if none has it the loop ends.
	 */
	private void fail(ExecutionImpl e, Throwable t) {
		error = t;
		e.error = t;
		List<Command> cmds = new ArrayList<>(((NodeImpl) e.define).commands);
		cmds.addAll(BUILTIN);
		Collections.sort(cmds, (a, b) -> Integer.compare(a.getOrder(), b.getOrder()));
		for (int i = 0; i < cmds.size();) {
			int r = cmds.get(i).invoke(e);
			if (r == Command.DONE) {
				return;
			} else if (r == Command.CONTINUE) {
				i++;
			} else {
				for (i = 0; i < cmds.size() && cmds.get(i).getOrder() != r; i++);
			}
		}
	}

	/**
	 * Error transition first checks for matching ERROR transitions and, if any, leaves the node
	 * through them; FAIL and SUSPEND both mark it FAILED, differing only in the sync hook they
	 * call.
	 */
	private static final List<Command> BUILTIN = Arrays.<Command>asList(new Command(Command.ERROR_TRANSITION) {
		public int invoke(ExecutionImpl e) {
			List<TransitionImpl> next = e.rt.select((NodeImpl) e.define, Transition.Type.ERROR, e);
			if (next.isEmpty()) {
				return CONTINUE;
			}
			e.rt.log(e, Logger.Level.ERROR, "节点（" + e.define.getTitle() + "）执行失败，转入错误处理。", e.error);
			e.rt.hook(H_FAIL, e);
			e.rt.finish(e, next);
			return DONE;
		}
	}, new Command(Command.FAIL) {
		public int invoke(ExecutionImpl e) {
			e.rt.hook(H_FAIL, e);
			e.rt.suspend(e);
			return DONE;
		}
	}, new Command(Command.SUSPEND) {
		public int invoke(ExecutionImpl e) {
			e.rt.hook(H_SUSPEND, e);
			e.rt.suspend(e);
			return DONE;
		}
	});

	/**
	 * A FAILED execution stays in execs, so resume() can retry it.
	 */
	private void suspend(ExecutionImpl e) {
		e.status = FAILED;
		if (runError == null) {
			runError = e.error; // thrown by resume(); later ones are only logged
		} else {
			log(e, Logger.Level.ERROR, "节点（" + e.define.getTitle() + "）执行失败。", e.error);
		}
		fire(((NodeImpl) e.define).listeners, Event.ON_SUSPENED, e);
	}

	/**
	 * Keeps n.out order; a transition without a condition always matches its type.
	 */
	private List<TransitionImpl> select(NodeImpl n, Transition.Type type, ExecutionImpl e) {
		List<TransitionImpl> list = new ArrayList<>();
		for (TransitionImpl t : n.out) {
			if (t.type == type && (t.condition == null || t.condition.test(e))) {
				list.add(t);
			}
		}
		return list;
	}

	/** Ends a node execution and starts the targets of the transitions taken. */
	private void finish(ExecutionImpl e, List<TransitionImpl> next) {
		NodeImpl n = (NodeImpl) e.define;
		execs.remove(e.id);
		e.status = CLOSED;
		// Only top-level nodes are recorded for compensation; a node completing twice is recorded
		// twice.
		if (n.flow == flow) {
			for (TransitionImpl t : n.out) {
				if (t.type == Transition.Type.COMPENSATION) {
					done.add(n.id);
					break;
				}
			}
		}
		for (TransitionImpl t : next) {
			// Targets join the source's scope and carry the transition id; they are appended, so
			// they run after executions already waiting.
			create(t.to, e.parent, t.id);
		}
		// Closing this execution may have emptied its scope.
		checkScope(e.parent);
	}

	/**
	 * Every new execution starts READY, at the end of the run order.
	 */
	private ExecutionImpl create(NodeImpl n, ExecutionImpl scope, String trans) {
		ExecutionImpl e = new ExecutionImpl(this, newId(n), n, scope);
		e.trans = trans;
		e.status = READY;
		execs.put(e.id, e);
		hook(H_BEGIN, e);
		return e;
	}

	/**
	 * Nodes without incoming transitions are the start nodes; with none, the scope is checked at
	 * once, so an empty nested flow closes immediately.
	 */
	private void startScope(ExecutionImpl scope, FlowImpl f) {
		boolean started = false;
		for (NodeImpl n : f.nodes.values()) {
			if (!n.hasIncoming) {
				create(n, scope, null);
				started = true;
			}
		}
		if (!started) {
			checkScope(scope);
		}
	}

	/**
	 * The scope starts in BLOCK so checkScope() closes it once its nodes end; index is -1 outside
	 * loops, and null vars let names resolve to the owner's scopes.
	 */
	private ExecutionImpl newScope(ExecutionImpl owner, FlowImpl f, int index, Map<String, Object> vars) {
		ExecutionImpl s = new ExecutionImpl(this, newId(f), f, owner);
		s.index = index;
		s.vars = vars;
		s.status = BLOCK;
		execs.put(s.id, s);
		return s;
	}

	/** Starts the nested flow of a block: once, or once per element of the loop variable. */
	private void startBlock(ExecutionImpl e, NodeImpl n) {
		if (n.listVar == null) {
			startScope(newScope(e, n.child, -1, null), n.child);
			return;
		}
		// Each instance gets its own variables: copies of the input variables, return variables
		// set to null unless also inputs, and the list variable holding its item. For items [a,
		// b], results becomes [null, null] and two scopes get indexes 0 and 1.
		Collection<?> items = toList(e.get(n.listVar));
		e.results = new ArrayList<>(Collections.nCopies(items.size(), null));
		List<ExecutionImpl> scopes = new ArrayList<>();
		int i = 0;
		for (Object item : items) {
			Map<String, Object> vars = new LinkedHashMap<>();
			for (String v : n.inputVars) vars.put(v, e.get(v));
			for (String v : n.returnVars) if (!vars.containsKey(v)) vars.put(v, null);
			vars.put(n.listVar, item);
			scopes.add(newScope(e, n.child, i++, vars));
		}
		// All scopes are created before any nodes, so instance 0's start nodes come first in the
		// run order.
		for (ExecutionImpl s : scopes) {
			startScope(s, n.child);
		}
		// With no items the block completes at once; merge() then sets the list variable to an
		// empty list.
		if (scopes.isEmpty()) {
			checkScope(e);
		}
	}

	/**
	 * A single non-collection value counts as a one-item list.
	 */
	private static Collection<?> toList(Object v) {
		if (v == null) return Collections.emptyList();
		if (v instanceof Collection) return (Collection<?>) v;
		if (v instanceof Object[]) return Arrays.asList((Object[]) v);
		return Collections.singletonList(v);
	}

	/** Closes flow executions and blocks whose nodes have all ended. */
	private void checkScope(ExecutionImpl scope) {
		while (scope != null && scope.status == BLOCK && !hasChildren(scope)) {
			if (scope == root) {
				root.status = CLOSED;
				fire(flow.listeners, Event.ON_COMPLETED, root);
				return;
			}
			ExecutionImpl owner = scope.parent;
			if (scope.define instanceof FlowImpl) {
				execs.remove(scope.id);
				scope.status = CLOSED;
				if (scope.index >= 0) {
					Map<String, Object> r = new HashMap<>();
					// The return variables are read from the instance's own variables.
					for (String v : ((NodeImpl) owner.define).returnVars) r.put(v, scope.vars.get(v));
					owner.results.set(scope.index, r);
				}
				scope = owner;
			} else {
				merge(scope, (NodeImpl) scope.define);
				scope.status = DONE;
				return;
			}
		}
	}

	/** Loop block: the list variable gets the instances' elements; a list variable gets all instances' values. */
	@SuppressWarnings("unchecked")
	private void merge(ExecutionImpl e, NodeImpl n) {
		if (n.listVar == null || e.results == null) {
			return;
		}
		for (String v : n.returnVars) {
			// Array status comes from the flow's top-level variables only.
			Variable var = flow.getVariable(v);
			boolean isList = v.equals(n.listVar) || var instanceof VariableImpl && ((VariableImpl) var).isArray();
			List<Object> all = new ArrayList<>();
			Object value = null;
			for (Object r : e.results) {
				Object x = r == null ? null : ((Map<String, Object>) r).get(v);
				if (v.equals(n.listVar)) all.add(x);
				else if (x instanceof Collection && isList) all.addAll((Collection<?>) x);
				else if (x != null) all.add(value = x);
			}
			// set() resolves from the block execution upward, so the value goes to the nearest
			// scope holding the name, or to the root.
			if (isList) e.set(v, all);
			else if (value != null) e.set(v, value);
		}
		e.results = null;
	}

	/**
	 * Scans every live execution, so the cost grows with the number of executions.
	 */
	private boolean hasChildren(ExecutionImpl scope) {
		for (ExecutionImpl e : execs.values()) {
			if (e.parent == scope) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Executions are terminated newest first, then removed.
	 */
	public void terminate() {
		if (state == State.Closed || state == State.Terminated) {
			return;
		}
		List<ExecutionImpl> list = new ArrayList<>(execs.values());
		Collections.reverse(list);
		for (ExecutionImpl e : list) {
			if (e != root) {
				terminate(e);
				execs.remove(e.id);
			}
		}
		if (!done.isEmpty()) { // compensate what was done, latest first
			// With the root not in BLOCK, checkScope() cannot close it while compensation runs.
			root.status = TERMINATED;
			state = State.Running;
			// Compensation runs latest-completed node first, through each of its compensation
			// transitions.
			for (int i = done.size() - 1; i >= 0; i--) {
				NodeImpl n = flow.getNode(D.s(done.get(i)));
				for (TransitionImpl t : n.out) {
					if (t.type == Transition.Type.COMPENSATION) create(t.to, root, t.id);
				}
			}
			done.clear();
			ExecutionImpl e;
			while (state == State.Running && (e = next()) != null) {
				step(e);
			}
			// Whatever compensation left waiting or failed is dropped with the rest; only the root
			// remains.
			execs.keySet().retainAll(Collections.singleton(root.id));
		}
		state = State.Terminated;
		root.status = TERMINATED;
		fire(flow.listeners, Event.ON_TERMINATED, root);
	}

	/**
	 * Leaves the execution in execs; next() skips TERMINATED. Listeners and hooks run only for
	 * node executions.
	 */
	void terminate(ExecutionImpl e) {
		if (e.status == TERMINATED || e.status == CLOSED) {
			return;
		}
		e.status = TERMINATED;
		if (e.define instanceof NodeImpl) {
			fire(((NodeImpl) e.define).listeners, Event.ON_TERMINATED, e);
			hook(H_TERMINATE, e);
		}
	}

	public boolean isClosed() {
		return state == State.Closed;
	}

	public boolean isTerminated() {
		return state == State.Terminated;
	}

	public boolean isSuspended() {
		return state == State.Suspended;
	}

	public boolean isRunning() {
		return state == State.Running;
	}

	public State getState() {
		return state;
	}

	public Throwable getError() {
		return error;
	}

	public Execution getExecution(String id) {
		return execs.get(id);
	}

	/**
	 * Only node and scope executions are accepted; the root id is rejected like an unknown id.
	 */
	private ExecutionImpl find(String id) {
		ExecutionImpl e = execs.get(id);
		if (e == null || e == root) {
			throw new IllegalArgumentException("流程实例（" + this.id + "）中不存在执行（" + id + "）。");
		}
		return e;
	}

	public Execution getLastExecution() {
		return last != null ? last : root;
	}

	/**
	 * Values are read through the root scope, in declared output order.
	 */
	public List<Object> getOutput() {
		List<Object> list = new ArrayList<>(flow.outputs.size());
		for (VariableImpl v : flow.outputs) {
			list.add(root.get(v.getName()));
		}
		return list;
	}

	public Object getProperty(String name) {
		return props.get(name);
	}

	public void setProperty(String name, Object value) {
		props.put(name, value);
	}

	public Object getTransientProperty(String name) {
		return transients.get(name);
	}

	public void setTransientProperty(String name, Object value) {
		transients.put(name, value);
	}

	public void setLoggerLevel(Logger.Level level) {
		this.level = level;
	}

	void log(ExecutionImpl e, Logger.Level lv, String message, Throwable err) {
		if (flow.logger != null && lv.ordinal() >= level.ordinal()) {
			flow.logger.log(e, lv, message, err);
		}
	}

	/**
	 * A listener that throws stops the remaining listeners; inside step() this becomes a node
	 * failure.
	 */
	private void fire(Map<Event, List<Listener>> listeners, Event event, ExecutionImpl e) {
		List<Listener> list = listeners.get(event);
		if (list != null) {
			for (Listener l : list) {
				l.execute(e);
			}
		}
	}

	/**
	 * Without a sync plugin, or for flow executions, nothing is called.
	 */
	private void hook(int what, ExecutionImpl e) {
		NodeExecutionSync s = flow.sync;
		if (s == null || !(e.define instanceof NodeImpl)) {
			return;
		}
		switch (what) {
		case H_BEGIN: s.begin(e); break;
		case H_READY: s.ready(e); break;
		case H_STARTED: s.started(e); break;
		case H_COMPLETE: s.complete(e); break;
		case H_SUSPEND: s.suspend(e); break;
		case H_RESUME: s.resume(e); break;
		case H_FAIL: s.fail(e); break;
		case H_TERMINATE: s.terminate(e); break;
		case H_REENTER: s.reenter(e); break;
		default: s.leapOver(e);
		}
	}

	public Service getService() {
		return new Service() {
			public void jumpTo(String key, String[] targets) {
				jump(key, targets);
			}
		};
	}

	/** Leaves an execution (given by id, or by the id of its node) and starts the target nodes of its level. */
	private void jump(String key, String[] targets) {
		if (state == State.Closed || state == State.Terminated) {
			throw new IllegalStateException("流程实例（" + id + "）已结束。");
		}
		ExecutionImpl src = execs.get(key);
		if (src == null || src == root) {
			src = null;
			for (ExecutionImpl e : execs.values()) {
				if (e.define instanceof NodeImpl && e.define.getId().equals(key)) {
					src = e;
					break;
				}
			}
			if (src == null) throw new IllegalArgumentException("流程实例（" + id + "）中没有正在执行的（" + key + "）。");
		}
		NodeImpl from = (NodeImpl) src.define;
		List<NodeImpl> to = new ArrayList<>();
		for (String t : targets) {
			// Targets must belong to the same nested flow as the source node.
			NodeImpl n = from.flow.nodes.get(t);
			if (n == null) throw new IllegalArgumentException("节点（" + t + "）与节点（" + from.title + "）不在同一层流程中。");
			to.add(n);
		}
		for (ExecutionImpl e : new ArrayList<>(execs.values())) {
			for (ExecutionImpl p = e.parent; p != null; p = p.parent) {
				if (p == src) execs.remove(e.id);
			}
		}
		hook(H_LEAP_OVER, src);
		execs.remove(src.id);
		src.status = CLOSED;
		for (NodeImpl n : to) {
			create(n, src.parent, null);
		}
		log(src, Logger.Level.CONTROL, "从节点（" + from.title + "）跳转到" + Arrays.toString(targets) + "。", null);
		checkScope(src.parent);
		// Created and Running are left alone, so an unstarted flow stays Created.
		if (state != State.Created && state != State.Running) state = computeState();
	}

	/**
	 * Executions are written in creation order, so each parent precedes its children, which
	 * fromJson() requires. Root variables pass through their types' forJson conversion; other
	 * scopes' variables are written as held.
	 */
	public Map<String, Object> toJson() {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", id);
		json.put("state", state.name());
		json.put("seq", seq);
		json.put("properties", props);
		json.put("done", done);
		List<Object> list = new ArrayList<>(execs.size());
		for (ExecutionImpl e : execs.values()) {
			Map<String, Object> x = new LinkedHashMap<>();
			x.put("id", e.id);
			x.put("node", e.define.getId());
			x.put("parent", e.parent == null ? null : e.parent.id);
			x.put("status", e.status);
			x.put("trans", e.trans);
			x.put("started", e.appStarted);
			x.put("index", e.index);
			x.put("properties", e.props);
			x.put("variables", e == root ? forJson(e.vars) : e.vars);
			x.put("results", e.results);
			list.add(x);
		}
		json.put("executions", list);
		return json;
	}

	@SuppressWarnings("unchecked")
	public static FlowRuntimeImpl fromJson(FlowImpl flow, Map<String, Object> json) {
		FlowRuntimeImpl rt = new FlowRuntimeImpl(flow, D.s(json.get("id")), true);
		State st = State.valueOf(D.s(json.get("state")));
		rt.state = st == State.Running ? State.Waiting : st;
		rt.seq = D.i(json.get("seq"));
		rt.props = copy((Map<String, Object>) json.get("properties"));
		Object done = json.get("done");
		if (done != null) rt.done = new ArrayList<>((Collection<?>) done);
		for (Object o : (List<Object>) json.get("executions")) {
			Map<String, Object> x = (Map<String, Object>) o;
			ExecutionImpl parent = x.get("parent") == null ? null : rt.execs.get(D.s(x.get("parent")));
			String node = D.s(x.get("node"));
			// The element is resolved from the parent: the flow for the root, the nested flow for
			// a block instance, or a node of the parent flow.
			ProcessElement define = parent == null ? flow
					: parent.define instanceof NodeImpl ? ((NodeImpl) parent.define).child
							: ((FlowImpl) parent.define).nodes.get(node);
			if (define == null || !node.equals(define.getId())) {
				throw new IllegalArgumentException("流程（" + flow.title + "）中不存在节点（" + node + "）。");
			}
			ExecutionImpl e = new ExecutionImpl(rt, D.s(x.get("id")), define, parent);
			e.status = D.i(x.get("status"));
			e.trans = D.s(x.get("trans"));
			e.appStarted = D.x(x.get("started"));
			e.index = D.i(x.get("index"));
			e.props = x.get("properties") == null ? null : copy((Map<String, Object>) x.get("properties"));
			// Only the root and loop instances own variables; a non-loop block scope keeps null
			// vars, as newScope() made it.
			if (parent == null || e.index >= 0) { // JSON text may drop null values: restore the names
				e.vars = copy((Map<String, Object>) x.get("variables"));
				NodeImpl n = parent == null ? null : (NodeImpl) parent.define;
				List<String> names = new ArrayList<>(n == null ? flow.variables.keySet() : Arrays.asList(n.inputVars));
				if (n != null) names.addAll(Arrays.asList(n.returnVars));
				if (n != null) names.add(n.listVar);
				for (String name : names) {
					if (!e.vars.containsKey(name)) e.vars.put(name, null);
				}
			}
			e.results = x.get("results") == null ? null : new ArrayList<>((Collection<?>) x.get("results"));
			if (parent == null) {
				rt.root = e;
				// Root values are narrowed back from their JSON form by their variable types.
				for (Map.Entry<String, Object> v : e.vars.entrySet()) {
					Variable var = flow.getVariable(v.getKey());
					if (var != null && var.getType() != null && v.getValue() != null) {
						v.setValue(var.getType().narrow(v.getValue()));
					}
				}
			}
			rt.execs.put(e.id, e);
		}
		return rt;
	}

	/**
	 * Works on a copy, so the root's live values are not converted.
	 */
	private Map<String, Object> forJson(Map<String, Object> vars) {
		Map<String, Object> map = new LinkedHashMap<>(vars);
		for (Map.Entry<String, Object> v : map.entrySet()) {
			Variable var = flow.getVariable(v.getKey());
			if (var != null && var.getType() != null && v.getValue() != null) {
				v.setValue(var.getType().forJson(v.getValue()));
			}
		}
		return map;
	}

	/**
	 * A missing map gives an empty one.
	 */
	private static Map<String, Object> copy(Map<String, Object> map) {
		return map == null ? new LinkedHashMap<String, Object>() : new LinkedHashMap<>(map);
	}

	@Override
	public String toString() {
		return flow.title + "#" + id;
	}
}
