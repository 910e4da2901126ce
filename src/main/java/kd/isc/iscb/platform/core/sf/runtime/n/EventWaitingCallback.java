package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Callback;

/** Takes the event data matched to a waiting node ({signal_identifier, data}) into the target variable. */
public class EventWaitingCallback implements Callback {
	private final String targetVar;

	public EventWaitingCallback(String targetVar) {
		this.targetVar = targetVar;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public boolean inject(Execution e, Object params) {
		if (targetVar != null) {
			e.set(targetVar, ((Map<?, ?>) params).get("data"));
		}
		return true;
	}
}
