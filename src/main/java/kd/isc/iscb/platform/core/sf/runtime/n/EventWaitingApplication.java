/*
 * Implements the waiting node. On invocation it evaluates the configured script against the
 * execution and turns the result into a list of signal values. It then registers the wait through
 * EventWaitingUtil.waitFor, keyed by service flow, process instance, node definition and activity.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.Script;

/** The event waiting node: registers a waiting signal with the values to wait for; the node then waits. */
public class EventWaitingApplication implements Application {
	private final Script signalValues;

	public EventWaitingApplication(Script signalValues) {
		this.signalValues = signalValues;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		Object v = signalValues.eval(e);
		// A collection result is copied in iteration order; any other result, null included,
		// becomes a one-element list, so a single value and a one-item collection produce the same
		// identifier.
		List<?> values = v instanceof Collection ? new ArrayList<Object>((Collection<?>) v) : Collections.singletonList(v);
		FlowRuntime runtime = e.getRuntime();
		EventWaitingUtil.waitFor(ServiceFlowParser.getServiceFlowId(runtime.getFlow()), Long.parseLong(runtime.getId()),
				ProcessRuntime.getNumber(runtime), e.getDefine().getId(), e.getId(), values);
	}
}
