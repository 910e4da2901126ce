/*
 * Decides whether a waiting node may proceed by evaluating the condition script on the execution.
 * A null result counts as satisfied, and any other result is decided by D.x.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.script.Script;

public class TimerWaitingCallback implements Callback {
	private Script condition;

	public TimerWaitingCallback(Script condition) {
		this.condition = condition;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public boolean inject(Execution e, Object params) {
		Object value = this.condition.eval(e);
		return (value == null) || (D.x(value));
	}
}
