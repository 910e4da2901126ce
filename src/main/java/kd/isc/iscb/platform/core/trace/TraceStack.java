/*
 * Runs tasks inside trace items that TraceManager keeps as the thread's current item. exec creates
 * a Frame under the given parent and makes it current. It runs the task, then restores the
 * previous item and records the frame. run keeps the current item as parent, while trace(Caller),
 * traceJob and traceMQ start root items; trace(TraceItem) only switches the current item for a
 * worker thread, creating and recording nothing.
 */
package kd.isc.iscb.platform.core.trace;

import java.sql.Timestamp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 在一个跟踪项内执行任务: 新的跟踪项成为当前线程的跟踪项 (子项继承父项的禁用状态), 执行完毕后恢复原跟踪项.
 * 任务的异常原样抛出. 开启业务追溯 (应用参数 enable_trace) 时, 每个结束的跟踪项记入 isc_biz_trace (t_iscb_biz_trace_tree).
 */
public final class TraceStack {
	private static final Log LOG = LogFactory.getLog(TraceStack.class);

	private TraceStack() {
	}

	public static TraceItem current() {
		return TraceManager.current();
	}

	public static Object run(TraceType type, DynamicObject obj, TraceTask task) {
		String entity = obj.getDataEntityType().getName();
		// Names take the form TYPE:entity/number(pk), with an empty number part when the object
		// has no number property.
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
			// The previous item is restored even when the task throws.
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
		Frame item = new Frame(parent, name);
		TraceItem prev = TraceManager.set(item);
		Throwable error = null;
		try {
			return task.invoke();
		} catch (RuntimeException | Error e) {
			error = e;
			throw e;
		} finally {
			// The caller's item is current again before record runs.
			TraceManager.set(prev);
			record(item, error);
		}
	}

	/**
	 * 应用参数 enable_trace 开启且未被禁用时, 把结束的跟踪项记为 isc_biz_trace 的一行 (状态 S/F); 记录失败不影响业务
	 */
	private static void record(Frame item, Throwable error) {
		try {
			// A disabled frame, or any enable_trace value other than the text true, skips
			// recording.
			if (item.isDisableTrace() || !"true".equals(D.s(AppParameterServiceHelper.getParameterFromCache("enable_trace")))) {
				return;
			}
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject("isc_biz_trace");
			row.set("id", item.id());
			row.set("name", item.getName());
			// Only a Frame parent has a row id; any other parent, or none, stores 0.
			row.set("parent", item.getParent() instanceof Frame ? ((Frame) item.getParent()).id() : 0L);
			row.set("start_time", new Timestamp(item.getStartTime()));
			row.set("end_time", new Timestamp(System.currentTimeMillis()));
			row.set("state", error == null ? "S" : "F");
			row.set("error", error == null ? null : ShowStackTraceUtil.getErrorMsg(error));
			// The save runs in its own transaction opened by TX.requiresNew.
			try (TXHandle tx = TX.requiresNew()) {
				SaveServiceHelper.save(new DynamicObject[] { row });
			}
		} catch (Exception e) {
			LOG.warn("业务跟踪记录失败: " + item.getName(), e);
		}
	}

	/** 跟踪项及其行号 (首次用到时分配, 子项以它为 parent) */
	private static final class Frame extends TraceItem {
		private long id;

		Frame(TraceItem parent, String name) {
			super(parent, name);
		}

		/**
		 * Lazy and synchronized, so a frame gets one id. A child is recorded before its parent
		 * finishes, so the child asks for the parent's id first, and the parent's own row later
		 * reuses it.
		 */
		synchronized long id() {
			if (id == 0) {
				id = DB.genLongId("t_iscb_biz_trace_tree");
			}
			return id;
		}
	}
}
