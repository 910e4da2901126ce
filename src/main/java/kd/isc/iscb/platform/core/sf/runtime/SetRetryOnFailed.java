/*
 * A flow command that schedules a delayed ProcessExecuteJob for the process instance, gated by a
 * premise script or the runtime's error. invoke returns 1 to skip and 27000000 after submitting;
 * the RETRY_COUNT execution property counts attempts.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.sql.Timestamp;

import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.n.TimerWaitingApplication;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.runtime.ExecutionImpl;
import kd.isc.iscb.util.script.Script;

public class SetRetryOnFailed extends Command implements Const {
	private static final String RETRY_COUNT = "RETRY_COUNT";

	public SetRetryOnFailed() {
		super(26000000);
	}

	@Override
	public int invoke(ExecutionImpl e) {
		if (e.isAppStarted()) {
			return 1;
		}
		// 瞬时运行实例不持久化
		if (ServiceFlowEngine.withoutProcInst(e.getRuntime())) {
			return 1;
		}
		// A wait_for_premise script decides alone when present; otherwise retrying is skipped when
		// D.isFatal returns true for the runtime error.
		Script premise = (Script) e.getDefine().getAttribute("wait_for_premise");
		if (premise != null) {
			if (!D.x(premise.eval(e))) {
				return 1;
			}
		} else {
			if (D.isFatal(e.getRuntime().getError())) {
				return 1;
			}
		}
		Script schedule = (Script) e.getDefine().getAttribute("wait_for_on_failed");
		// The count is raised before scheduling, so calcScheduleTime sees the previous value: 0 on
		// the first retry, 1 on the second.
		int index = D.i(e.getProperty(RETRY_COUNT));
		e.setProperty(RETRY_COUNT, index + 1);
		long t = TimerWaitingApplication.calcScheduleTime(schedule, e, index, true);
		// Stops when the computed time is already past or the count exceeds 15, so indices 0 to 15
		// allow at most 16 retry jobs.
		if (t < System.currentTimeMillis() || index > 0xf) {
			return 1;
		} else {
			return submitRetryJob(e, t);
		}
	}

	private int submitRetryJob(ExecutionImpl e, long scheduleTime) {
		FlowRuntime runtime = e.getRuntime();
		long procInstId = Long.parseLong(runtime.getId());
		String number = ProcessRuntime.getNumber(runtime);
		String title = "[R] " + number + " / " + e.getDefine().getTitle();
		boolean isLight = ServiceFlowEngine.isLight(e);
		ProcessExecuteJob job = new ProcessExecuteJob(procInstId, title, ProcessState.Failed, isLight,
				ServiceFlowParser.getMutex(runtime.getFlow()));
		JobEngine.submit(job, new Timestamp(scheduleTime));
		return 27000000;
	}
}
