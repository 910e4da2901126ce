/*
 * Static facade over one TaskWorker named ISC_DAEMON_TASK, created with 12 as its size argument;
 * every call forwards straight to it.
 */
package kd.isc.iscb.platform.core.task;

import kd.bos.context.RequestContext;

/**
 * 守护线程池管理。
 */
public class DaemonTaskManager {

	public synchronized static int getQueueSize() {
		return queue.getQueueSize();
	}

	public static void submit(DaemonTask task) {
		queue.submit(task);
	}

	public static void submit(DaemonTask task, RequestContext ctx) {
		queue.submit(task, null, ctx);
	}


	private final static TaskWorker queue = new TaskWorker("ISC_DAEMON_TASK", 12);

}
