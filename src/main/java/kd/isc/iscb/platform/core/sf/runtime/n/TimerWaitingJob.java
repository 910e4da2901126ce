/*
 * Wakes a waiting node at its scheduled time. It looks up the execution, prepares it and signals
 * it on success, or otherwise resubmits itself for the next schedule entry. Its fields round-trip
 * through TimerWaitingJobFactory as the job parameter.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Timestamp;

import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.runtime.AbstractProcessJob;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;

public class TimerWaitingJob extends AbstractProcessJob {
	/**
	 * Position in the node's schedule. It is incremented on every failed prepare, so successive
	 * retries walk the schedule list.
	 */
	private int index;
	private String executionId;

	public TimerWaitingJob(String title, int index, long procInstId, String executionId, boolean isLight,
			long jobMutex) {
		super(procInstId, title, ProcessState.Waiting, isLight, jobMutex);
		this.index = index;
		this.executionId = executionId;
	}

	@Override
	public String getParam() {
		return TimerWaitingJobFactory.toString(this.index, getProcInstId(), this.executionId, isLightTask(), getMutex());
	}

	@Override
	public JobFactory getFactory() {
		return TimerWaitingJobFactory.INSTANCE;
	}

	@Override
	protected TraceType getTraceType() {
		return TraceType.SFP_TW;
	}

	@Override
	protected void doJob(FlowRuntime runtime) {
		Execution e = runtime.getExecution(this.executionId);
		// When the execution no longer exists but the runtime is still open, the runtime is
		// resumed instead of being signalled.
		if (e != null) {
			if (runtime.prepare(this.executionId, null))
				runtime.signal(this.executionId);
			else {
				TimerWaitingApplication app = (TimerWaitingApplication) ((Node) e.getDefine()).getApplication();
				// Uses the unlimited calculation, so once the list is exhausted the last entry
				// keeps repeating. The same one-second floor as the first submission applies.
				long time = app.calcScheduleTime(e, ++this.index);

				JobEngine.submit(this, new Timestamp(Math.max(System.currentTimeMillis() + 1000L, time)));
			}
		} else if (!runtime.isClosed())
			runtime.resume();
	}
}
