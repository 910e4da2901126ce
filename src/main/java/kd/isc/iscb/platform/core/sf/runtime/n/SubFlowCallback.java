/*
 * Copies results into the parent execution. Each configured output name is looked up in the params
 * map, and the value is written through that name's ExprSetter.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.Map;

import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Callback;

public class SubFlowCallback implements Callback {
	private Map<String, Object> outVar;

	public SubFlowCallback(Map<String, Object> outVar) {
		this.outVar = outVar;
	}

	public void compile(VariableScope scope) {
	}

	@Override
	public boolean inject(Execution e, Object params) {
		// Params are treated as a map of values keyed by output variable name. The callback
		// reports success every time.
		setOutput(e, (Map<String, Object>) params);
		return true;
	}

	private void setOutput(Execution e, Map<String, Object> params) {
		Map<String, Object> out = params;
		for (Map.Entry<String, Object> entry : this.outVar.entrySet()) {
			ExprSetter setter = (ExprSetter) entry.getValue();
			String key = entry.getKey();
			// Entries whose setter is null are skipped, so their values are never written.
			if (setter != null)
				setter.set(e, out.get(key));
		}
	}
}
