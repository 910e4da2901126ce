/*
 * In-process timer that keeps tasks in a heap ordered by scheduled time and, as each one falls
 * due, hands it to the daemon, light or ordinary worker according to its type. Submitting pushes
 * an item and then either wakes the dispatcher waiting on the class monitor or starts a new
 * dispatcher on a small cached pool; the waiting flag records whether a dispatcher is active. All
 * heap and flag access is synchronized on the class.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.data.Heap;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;

public class ScheduleManager {

    /**
     * 提交一个定时任务。
     * 
     * @param task
     * @param delay 延时时间（秒）
     */
    public static void submit(Task task, int delay) {
        // Seconds become milliseconds with a floor of 20 ms: a delay of 5 gives 5000 ms, while 0
        // or a negative delay still gives 20 ms.
        delay = Math.max(delay * 1000, 20);
        submit(task, System.currentTimeMillis() + delay);
    }

	public static void submit(Task task, RequestContext ctx, int delay) {
		delay = Math.max(delay * 1000, 20);
		submit(task, ctx, System.currentTimeMillis() + delay);
	}

    public static void submit(Task task, long scheduledTime) {
        submit(task, RequestContext.get(), scheduledTime);
    }

    /**
     * 提交一个定时任务。
     * 
     * @param task
     * @param ctx
     * @param scheduledTime 计划执行时间
     */
    public static synchronized void submit(Task task, RequestContext ctx, long scheduledTime) {
        if (ctx == null) {
            throw new NullPointerException("ctx is null.");
        }
        if (task == null) {
            throw new NullPointerException("task is null.");
        }

        Item item = new Item(task, scheduledTime, ctx);

        queue.push(item);

        // An active dispatcher may be sleeping until a later deadline; notifyAll wakes it so that
        // pop re-reads the heap top, which may now be this earlier item.
        if (waiting) {
            ScheduleManager.class.notifyAll();
        } else {
            startWaitingThread();
        }
    }

	/**
	 * The first entry describes this server; each later entry describes one queued item, with
	 * masked ids and an asterisk on the class name when the item belongs to the caller's account.
	 */
	public static synchronized List<Map<String, Object>> getTaskInfos() {
		List<Map<String, Object>> list = new ArrayList<>(queue.size() + 1);

		Map<String, Object> env = new LinkedHashMap<>(8);
		TenantInfo tenant = LicenseCache.getTenant();
		env.put("serverId", NetUtil.getServerId());
		env.put("getStartTime", tenant.getStartTime());
		list.add(env);

		RequestContext current = RequestContext.get();
		for (Item item : queue) {
			Map<String, Object> e = new LinkedHashMap<>(8);

			RequestContext ctx = item.ctx;
			String tenantId = ctx.getTenantId();
			String accountId = ctx.getAccountId();

			String suffix = current.getAccountId().equals(accountId) ? "*" : "";

			e.put("class", item.task.getClass().getName() + suffix);
			e.put("scheduleTime", new Timestamp(item.scheduledTime));
			e.put("tenant", StringUtil.hashMask(tenantId, 1));
			e.put("account", StringUtil.hashMask(accountId, 4));

			list.add(e);
		}
		return list;
	}

    /**
     * Runs in the dispatcher's finally block; checking the heap under the lock picks up items
     * pushed after the loop ended, which would otherwise have no dispatcher.
     */
    private static synchronized void setNoWaiting() {
        waiting = false;
        if (!queue.isEmpty()) {
            startWaitingThread();
        }
    }

    private static void startWaitingThread() {
        waiting = true;

        Runnable action = new Runnable() {

            @Override
            public void run() {
                try {
                    while (hasTask()) {
                        Item i = pop();

                        Task task = i.task;
                        // Daemon tasks are passed on without the captured trace item; light and
                        // ordinary tasks carry it.
                        if (task instanceof DaemonTask) {
                            DaemonTaskManager.submit((DaemonTask)task, i.ctx);
                        } else if (task instanceof LightTask) {
                            LightTaskManager.submit((LightTask)task, i.current, i.ctx);
                        } else {
                            TaskManager.submit(task, i.current, i.ctx);
                        }
                    }
                } catch (Throwable e) {
                    log.warn(e);
                } finally {
                    setNoWaiting();
                }
            }

        };
        threadPool.execute(action);
    }

    private static synchronized boolean hasTask() {
        return !queue.isEmpty();
    }

    private static synchronized Item pop() {
        // Loops because wait can return early, either from a submit's notifyAll or spuriously. If
        // the top is due at now+5000 ms and an item due now arrives, the next pass returns the new
        // item at once.
        while (true) {
            long now = System.currentTimeMillis();
            long timeout = queue.top().scheduledTime;
            if (now >= timeout) {
                return queue.pop();
            } else {
                pause(now, timeout);
            }
        }
    }

    /**
     * pop already holds the lock, and wait releases it so submitters can push; the delay is
     * positive because pop calls this only when now is earlier than timeout.
     */
    private static synchronized void pause(long now, long timeout) {
        try {
            long delay = timeout - now;
            ScheduleManager.class.wait(delay);
        } catch (InterruptedException e) {
            log.warn(e);
            Thread.currentThread().interrupt();
        }
    }

    private static boolean waiting = false;

    // 用于执行等待的线程池，任务很快，返回线程池复用。
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("ISC_TASK_SCHEDULE", 0, 2);

    private static final Log log = LogFactory.getLog(TaskManager.class);

    private static final Heap<Item> queue = new Heap<Item>();

    private static class Item implements Comparable<Item> {
        private Task task;
        private long scheduledTime;

        private RequestContext ctx;
        private TraceItem current;

        private Item(Task task, long scheduledTime, RequestContext ctx) {
            this.task = task;
            this.scheduledTime = scheduledTime;
            this.ctx = ctx;
            this.current = TraceManager.current();
        }

        @Override
        public int compareTo(Item o) {
            return Long.compare(scheduledTime, o.scheduledTime);
        }

    }

}
