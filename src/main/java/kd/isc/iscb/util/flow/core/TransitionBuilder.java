/*
 * Holds one transition's id, endpoint node ids, type and condition until FlowBuilder.build()
 * resolves the ids to nodes and creates a TransitionImpl from them.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.flow.core.plugin.ext.ScriptCondition;

public class TransitionBuilder {
	private final FlowBuilder flow;
	final String id, from, to;
	final Transition.Type type;
	ScriptCondition condition;

	TransitionBuilder(FlowBuilder flow, String id, String from, String to, Transition.Type type) {
		this.flow = flow;
		this.id = id;
		this.from = from;
		this.to = to;
		this.type = type;
	}

	public String getId() {
		return id;
	}

	public FlowBuilder getFlowBuilder() {
		return flow;
	}

	/** The transition is taken only if the condition holds. */
	public void setCondition(ScriptCondition condition) {
		// Replaces any earlier condition. build() reads it only once, when it creates the
		// TransitionImpl.
		this.condition = condition;
	}
}
