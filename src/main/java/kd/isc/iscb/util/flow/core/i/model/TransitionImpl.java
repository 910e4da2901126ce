/*
 * An immutable built transition between two nodes of the same level, with its type and a script
 * condition that may be null. FlowBuilder.build adds it to the out list of the source node.
 */
package kd.isc.iscb.util.flow.core.i.model;

import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.flow.core.plugin.ext.ScriptCondition;

public class TransitionImpl implements Transition {
	public final String id;
	public final Type type;
	public final NodeImpl from, to;
	public final ScriptCondition condition;

	public TransitionImpl(String id, Type type, NodeImpl from, NodeImpl to, ScriptCondition condition) {
		this.id = id;
		this.type = type;
		this.from = from;
		this.to = to;
		this.condition = condition;
	}

	public String getId() {
		return id;
	}

	public Type getType() {
		return type;
	}
}
