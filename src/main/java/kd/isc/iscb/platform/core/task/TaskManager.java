/*
 * Static facade over the ordinary-task TaskWorker, whose size is read from ISC_TASK_THREADS, plus
 * helpers that derive ids for this instance and cluster from hashes.
 */
package kd.isc.iscb.platform.core.task;

import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.util.SystemProperties;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.trace.TraceItem;

/**
 * 普通任务管理。
 * 任务在平台里分3类：守护任务、轻量级任务、普通任务。
 * 所有任务都必须统一实现Task接口。
 * 
 * 普通任务线程数由ISC_TASK_THREADS配置，默认16个，最少5个。
 */
public class TaskManager {

    public static String getInstanceId() {
        // Upper-cased MD5 of the instance id, then @, then Hash.mur16 of the cluster name, which
        // is the same value getClusterId returns.
        return Hash.md5(Instance.getInstanceId()).toUpperCase() + "@" + Hash.mur16(Instance.getClusterName());
    }

    public static String getClusterId() {
        return Hash.mur16(Instance.getClusterName());
    }

    public static int getQueueSize() {
        return queue.getQueueSize();
    }

    public static Set<String> getBusyAccounts() {
        return queue.getBusyAccounts();
    }

    public static void submit(Task task) {
        queue.submit(task);
    }

    public static void submit(Task task, RequestContext ctx) {
        queue.submit(task, ctx);
    }

    static void submit(Task task, TraceItem current, RequestContext ctx) {
        queue.submit(task, current, ctx);
    }

    public static boolean exists(String taskId) {
        return queue.exists(taskId);
    }

    public static int tasksBefore(String taskId) {
        return queue.tasksBefore(taskId);
    }

	private final static TaskWorker queue;

	static {
		int count;
		try {
			// Zero or below, or any exception while reading, falls back to 16; values under 5 are
			// raised to 5, so 3 gives 5 and 20 stays 20.
			count = D.i(SystemProperties.getWithEnv("ISC_TASK_THREADS"));
			if (count <= 0)
				count = 16;
		} catch (Exception e) {
			count = 16;
		}
		queue = new TaskWorker("ISC_TASK_WORKER", Math.max(5, count));
	}

}
