package kd.isc.iscb.platform.core.trace;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 在一个跟踪项内执行任务: 新的跟踪项成为当前线程的跟踪项 (子项继承父项的禁用状态), 执行完毕后恢复原跟踪项.
 * 任务的异常原样抛出.
 */
public final class TraceStack {

	private TraceStack() {
	}

	public static TraceItem current() {
		return TraceManager.current();
	}

	public static Object run(TraceType type, DynamicObject obj, TraceTask task) {
		String entity = obj.getDataEntityType().getName();
		String number = obj.containsProperty("number") ? obj.getString("number") : null;
		return exec(TraceManager.current(), type.name() + ":" + entity + "/" + (number == null ? "" : number) + "("
				+ obj.getPkValue() + ")", task);
	}

	public static Object run(TraceType type, String titleOrNumber, long id, TraceTask task) {
		return exec(TraceManager.current(), type.name() + ":" + titleOrNumber + "(" + id + ")", task);
	}

	/**
	 * 以调用来源开始一个新的跟踪链
	 */
	public static Object trace(Caller caller, TraceTask task) {
		return exec(null, caller.name(), task);
	}

	/**
	 * 在工作线程上延续父跟踪项 (可为空)
	 */
	public static Object trace(TraceItem parent, TraceTask task) {
		TraceItem prev = TraceManager.set(parent);
		try {
			return task.invoke();
		} finally {
			TraceManager.set(prev);
		}
	}

	public static void traceJob(long jobId, String title, TraceTask task) {
		exec(null, "JOB:" + title + "(" + jobId + ")", task);
	}

	public static void traceMQ(String consumerOrTopic, TraceTask task) {
		exec(null, "MQ:" + consumerOrTopic, task);
	}

	private static Object exec(TraceItem parent, String name, TraceTask task) {
		TraceItem item = new TraceItem(parent, name);
		TraceItem prev = TraceManager.set(item);
		try {
			return task.invoke();
		} finally {
			TraceManager.set(prev);
		}
	}
}
