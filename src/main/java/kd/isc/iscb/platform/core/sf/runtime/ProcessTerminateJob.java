/*
 * A process job that terminates the loaded runtime; the caller's state, true and mutex 0 go to the
 * base job, and it is traced as TM_SFP.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.Map;

import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.FlowRuntime;

public final class ProcessTerminateJob extends AbstractProcessJob {

	public static final JobFactory FACTORY = new ProcessTerminateJobFactory();

	public ProcessTerminateJob(long procInstId, String title, ProcessState state) {
		super(procInstId, title, state, true, 0);
	}

	/**
	 * Restore path used by ProcessTerminateJobFactory.
	 */
	ProcessTerminateJob(String title, Map<String, Object> params) {
		super(title, params);
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		runtime.terminate();
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.TM_SFP;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}
}
