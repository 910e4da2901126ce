package kd.isc.iscb.util.flow.core.i.runtime;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.ProcessElement;
import kd.isc.iscb.util.flow.core.Variable;

/**
 * An execution of a node, or of a flow (the root, or one instance of a block's nested flow). Flow executions
 * may hold variables; a name resolves in the nearest execution up the parents that holds it.
 */
public class ExecutionImpl implements Execution {
	final FlowRuntimeImpl rt;
	final String id;
	final ProcessElement define;
	final ExecutionImpl parent;
	int status, index = -1;
	String trans;
	boolean appStarted;
	Map<String, Object> props, vars;
	/** Loop block: the return variables of each instance, by instance index. */
	List<Object> results;
	Throwable error;

	ExecutionImpl(FlowRuntimeImpl rt, String id, ProcessElement define, ExecutionImpl parent) {
		this.rt = rt;
		this.id = id;
		this.define = define;
		this.parent = parent;
	}

	public String getId() {
		return id;
	}

	public ProcessElement getDefine() {
		return define;
	}

	public FlowRuntime getRuntime() {
		return rt;
	}

	public ExecutionImpl getParent() {
		return parent;
	}

	/** True once the node's application has finished. */
	public boolean isAppStarted() {
		return appStarted;
	}

	private ExecutionImpl scopeOf(String name) {
		for (ExecutionImpl x = this; x != null; x = x.parent) {
			if (x.vars != null && x.vars.containsKey(name)) {
				return x;
			}
		}
		return null;
	}

	public Object get(String name) {
		if ("#RUNTIME".equals(name)) {
			return rt;
		}
		ExecutionImpl x = scopeOf(name);
		return x == null ? null : x.vars.get(name);
	}

	public Object get(Variable var) {
		return get(var.getName());
	}

	/** Sets the variable in the scope that holds it (the flow's if none does). */
	public boolean set(String name, Object value) {
		ExecutionImpl x = scopeOf(name);
		if (x == null) {
			x = rt.root;
		}
		if (x == rt.root) {
			Variable v = rt.flow.getVariable(name);
			if (v != null && v.getType() != null && value != null) {
				value = v.getType().narrow(value);
			}
		}
		x.vars.put(name, value);
		return true;
	}

	public boolean contains(String name) {
		return "#RUNTIME".equals(name) || scopeOf(name) != null;
	}

	public Object getProperty(String name) {
		return props == null ? null : props.get(name);
	}

	public void setProperty(String name, Object value) {
		if (props == null) {
			props = new LinkedHashMap<>();
		}
		props.put(name, value);
	}

	public void terminate() {
		rt.terminate(this);
	}

	public void completeBiz() {
		if (status == FlowRuntimeImpl.READY || status == FlowRuntimeImpl.WAITING || status == FlowRuntimeImpl.FAILED) {
			appStarted = true;
			status = FlowRuntimeImpl.DONE;
		}
	}

	public String getTransitionId() {
		return trans;
	}

	@Override
	public String toString() {
		return define.getTitle() + "#" + id;
	}
}
