/*
 * Suspends a wait node by evaluating its schedule script and submitting a TimerWaitingJob to the
 * job engine at the computed time. The schedule may yield a single TimeSpan or a list of them, and
 * an index picks the entry. The index starts at 0 here, and the job raises it on each retry. The
 * public static calculation takes a limited flag: unlimited mode reuses the last list entry, while
 * limited mode returns 0 once the entries run out.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowEngine;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.feature.tool.date.DateAdd;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

public class TimerWaitingApplication implements Application {
	private Script schedule;

	public TimerWaitingApplication(Script schedule) {
		this.schedule = schedule;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// Index 0 selects the first schedule entry, using the unlimited calculation.
		long time = calcScheduleTime(e, 0);
		String number = ProcessRuntime.getNumber(e.getRuntime());
		String title = "[W] " + number + "（" + e.getDefine().getTitle() + "）";
		long procInstId = D.l(e.getRuntime().getId());
		boolean isLight = ServiceFlowEngine.isLight(e);
		TimerWaitingJob job = new TimerWaitingJob(title, 0, procInstId, e.getId(), isLight,
				ServiceFlowParser.getMutex(e.getRuntime().getFlow()));
		// The job never fires sooner than one second from now, even when the schedule yields an
		// earlier or zero time.
		JobEngine.submit(job, new Timestamp(Math.max(System.currentTimeMillis() + 1000L, time)));
	}

	long calcScheduleTime(Execution e, int index) {
		return calcScheduleTime(this.schedule, e, index, false);
	}

	public static long calcScheduleTime(Script schedule, Execution e, int index, boolean limited) {
		Object time = schedule.eval(e);
		long scheduleTime;
		if (limited)
			scheduleTime = calcLimitedScheduleTime(e, index, time);
		else {
			scheduleTime = calcUnlimitedScheduleTime(e, index, time);
		}
		return scheduleTime;
	}

	/**
	 * Returns 0 when nothing is left to schedule: an index past the end of the list, or any index
	 * above 0 for a single value. Example: a two-item list with index 2 gives 0.
	 */
	private static long calcLimitedScheduleTime(Execution e, int index, Object time) {
		if ((time instanceof List)) {
			List<?> list = (List<?>) time;
			if (index < list.size()) {
				return calcTime(e, list.get(index));
			}
		} else if (index == 0) {
			return calcTime(e, time);
		}

		return 0L;
	}

	/**
	 * Clamps the index to the last entry, so a list [5m, 10m] with index 4 still waits 10m. An
	 * empty list makes last -1, and list.get then throws.
	 */
	private static long calcUnlimitedScheduleTime(Execution e, int index, Object time) {
		if ((time instanceof List)) {
			List<?> list = (List<?>) time;
			int last = list.size() - 1;
			time = list.get(Math.min(index, last));
		}

		return calcTime(e, time);
	}

	/**
	 * Only a TimeSpan is accepted, and it is added to the current time. Any other value, null
	 * included, throws with the node title and the value in the message.
	 */
	private static long calcTime(Execution e, Object time) {
		if ((time instanceof TimeSpan)) {
			return DateAdd.calc(new Date(), (TimeSpan) time).getTime();
		}

		String text = "节点（" + e.getDefine().getTitle() + "）的等待计划时间值（" + time + "）不合法！";
		throw new IllegalArgumentException(text);
	}
}
