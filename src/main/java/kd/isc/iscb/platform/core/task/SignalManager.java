/*
 * Keeps cancel signals for task ids in a 128-entry local cache and mirrors each put and removal to
 * other nodes through broadcasts that name the public inner methods. Each thread registers the
 * task ids it is running in a thread-local set, and checkCancelSignal throws TaskCancelException
 * if any of them has a cancel signal. A daemon task, resubmitted every 5 seconds, removes signals
 * older than three minutes.
 */
package kd.isc.iscb.platform.core.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.util.data.LocalCache;
import kd.isc.iscb.util.except.TaskCancelException;

/**
 * 信号。
 * 主要用来在多节点服务环境中（通过广播），发送和接受任务的cancel信号。
 * 关键方法：sendCancelSignal发出，checkCancelSignal检查并合适抛出异常。
 */
public class SignalManager {

	public static void checkCancelSignal() throws TaskCancelException {
		// With no signals cached on this node, the thread's registered ids are not examined at
		// all.
		if (cache.isEmpty())
			return;

		Set<String> set = tasks.get();
		if (set != null) {
			for (String taskId : set)
				checkCancelSignal(taskId);
		}
	}

	private static void checkCancelSignal(String taskId) {
		Signal params;
		// A failure reading the cache is logged and treated as no signal for that id.
		try {
			params = cache.get(taskId);
		} catch (Throwable e) {
			log.warn(e);
			return;
		}
		if (params != null && Signal.CANCEL.equals(params.signal)) {
			String userName = (String)params.userName;
			throw new TaskCancelException("根据“" + userName + "”的撤销请求，当前任务已终止。");
		}
	}

	/**
	 * The signal is stored locally first, then broadcast with the sender's user name so every node
	 * reports the same requester.
	 */
	public static void sendCancelSignal(String taskId) {
		String userName = RequestContext.get().getUserName();
		putCancelSignal(taskId, userName);

		BroadcastService.broadcastMessageWithApp("iscb", SignalManager.class.getName(), "innerSaveCancelSignal",
				new Object[] {taskId, userName});
	}

	/**
	 * Invoked on other nodes by class and method name through the broadcast; its name and
	 * parameters must match the broadcast call.
	 */
	public static void innerSaveCancelSignal(String taskId, String userName) {
		putCancelSignal(taskId, userName);
	}

	private static void removeSignal(String taskId) {
		try {
			// Broadcasts only when this node actually held the signal; the receiving side removes
			// the signal without broadcasting again.
			if (cache.remove(taskId) != null) {
				BroadcastService.broadcastMessageWithApp("iscb", SignalManager.class.getName(), "innerRemoveSignal",
						new Object[] {taskId});
			}
		} catch (Throwable e) {
			log.warn(e);
		}
	}

	public static void innerRemoveSignal(String taskId) {
		cache.remove(taskId);
	}

	private static void putCancelSignal(String taskId, String userName) {
		cache.put(taskId, new Signal(userName, Signal.CANCEL, taskId));
	}

	public static void unregisterTask(String taskId) {
		if (taskId == null)
			return;

		innerUnregisterTask(taskId);
		removeSignal(taskId);
	}

	private static void innerUnregisterTask(String taskId) {
		Set<String> set = tasks.get();
		if (set == null)
			return;

		set.remove(taskId);
		if (set.isEmpty())
			tasks.remove();
	}

	public static void registerTask(String taskId) {
		if (taskId == null)
			return;
		innerRegisterTask(taskId);
	}

	public static void registerBackTask(String taskId) {
		if (taskId == null)
			return;
		registerTask(taskId);
	}

	private static void innerRegisterTask(String taskId) {
		Set<String> set = tasks.get();
		if (set == null) {
			set = new HashSet<String>();
			tasks.set(set);
		} else if (set.size() > 100) {
			set.clear();
			log.warn("疑似内存泄漏, 执行中任务注册数超过了100个.");
		}

		set.add(taskId);
	}

	public static List<String> currentTasks() {
		Set<String> set = tasks.get();
		if (set == null)
			return Collections.emptyList();

		return new ArrayList<String>(set);
	}

	/**
	 * Replaces the thread's set with a copy of the given ids; unregisterOnSubTaskEnd drops it.
	 */
	public static void registerOnSubTaskBegin(List<String> tasks) {
		SignalManager.tasks.set(new HashSet<String>(tasks));
	}

	public static void unregisterOnSubTaskEnd() {
		tasks.remove();
	}

	private static final ThreadLocal<Set<String>> tasks = new ThreadLocal<Set<String>>();
	private static final LocalCache<String, Signal> cache = new LocalCache<String, Signal>(128);

	private static final Log log = LogFactory.getLog(TaskManager.class);

	private static final class Signal {
		private static final String CANCEL = "cancel";

		private String userName;
		private String signal;
		/**
		 * Expires 180000 ms after creation; the cleanup pass removes it up to about 5 seconds
		 * later.
		 */
		private long timeout = System.currentTimeMillis() + 3 * 60 * 1000L;
		private String taskId;

		private Signal(String userName, String signal, String taskId) {
			this.userName = userName;
			this.signal = signal;
			this.taskId = taskId;
		}
	}

	static {
		// 启动清除任务。
		ScheduleManager.submit(new DaemonTask() {

			private String id = UUID.randomUUID().toString();

			@Override
			public String getId() {
				return id;
			}

			@Override
			public void run() {
				try {
					long now = System.currentTimeMillis();
					for (Signal s : cache.values()) {
						if (s.timeout < now) {
							removeSignal(s.taskId);
						}
					}
				} finally {
					// Resubmitting in finally keeps the cleanup cycle going even when a pass
					// throws.
					ScheduleManager.submit(this, 5);
				}
			}

		}, 5);
	}
}
