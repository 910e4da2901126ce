/*
 * Static facade that forwards every call to a single TaskWorker named ISC_LIGHT_TASK, created with
 * 32 as its size argument.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.trace.TraceItem;

public class LightTaskManager {

	public static int getQueueSize() {
		return queue.getQueueSize();
	}

	public static Set<String> getBusyAccounts() {
		return queue.getBusyAccounts();
	}

	public static void submit(LightTask task) {
		queue.submit(task);
	}

	/**
	 * Accepts any Task, not only a LightTask, and uses the worker's submitWithoutTrace path.
	 */
	public static void submitWithoutTrace(Task task) {
		queue.submitWithoutTrace(task);
	}

	public static void submit(LightTask task, RequestContext ctx) {
		queue.submit(task, ctx);
	}

	/**
	 * Package-private so ScheduleManager can pass along the trace item it captured when the task
	 * was scheduled.
	 */
	static void submit(LightTask task, TraceItem current, RequestContext ctx) {
		queue.submit(task, current, ctx);
	}

	public static int tasksBefore(String taskId) {
		return queue.tasksBefore(taskId);
	}

	private final static TaskWorker queue = new TaskWorker("ISC_LIGHT_TASK", 32);

}
