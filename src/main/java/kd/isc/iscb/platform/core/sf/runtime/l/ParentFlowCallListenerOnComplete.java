/*
 * When a subflow completes, wakes its parent process by submitting a signal job that carries the
 * subflow's output variable values. The parent instance and execution ids come from runtime
 * properties, and a zero parent id means nothing is sent.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessSignalJob;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * 子流程完成后通知父流程的监听
 */
public class ParentFlowCallListenerOnComplete implements Listener, Const {
	@Override
	public void execute(Execution e) {
		FlowRuntime runtime = e.getRuntime();
		long parent_proc_id = D.l(runtime.getProperty("parent_proc_id"));
		if (parent_proc_id != 0) {
			String parent_execution_id = D.s(runtime.getProperty("parent_execution_id"));
			String title = "[W]子流程(" + ProcessRuntime.getNumber(runtime) + ")唤醒父流程";
			// Outputs are gathered before the job is built, so the parent receives the values as
			// they stand at completion.
			Map<String, Object> result = getOutputResult(e, runtime);
			// The mutex taken from the flow definition is passed to the job together with the
			// parent execution id.
			Job job = new ProcessSignalJob(parent_proc_id, title, parent_execution_id, result, ServiceFlowParser.getMutex(runtime.getFlow()));
			JobEngine.submit(job);
		}
	}

	private Map<String, Object> getOutputResult(Execution e, FlowRuntime runtime) {
		List<? extends Variable> output = runtime.getFlow().getOutputVariables();
		// A LinkedHashMap keeps the declared order of the output variables, and each name maps to
		// its current value in this execution.
		Map<String, Object> result = new LinkedHashMap<String, Object>(output.size());
		for (Variable v : output) {
			result.put(v.getName(), e.get(v));
		}
		return result;
	}

	@Override
	public String toString() {
		return ParentFlowCallListenerOnComplete.class.getSimpleName();
	}

}
