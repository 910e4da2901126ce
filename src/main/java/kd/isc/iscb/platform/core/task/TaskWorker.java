/*
 * Runs submitted tasks on pooled worker threads, ordering them through a TaskQueue that spreads
 * threads across accounts. submit() stores each task with its trace item and request context, then
 * starts a worker if fewer than MAX_THREADS are running. Each worker repeatedly takes a task, runs
 * it under the stored context (inside a trace when one was given) and frees its account slot. All
 * queue access goes through methods synchronized on this object, since the queue has no locking. A
 * static map records the tasks executing in every instance, and getRunningTasks reports them.
 */
package kd.isc.iscb.platform.core.task;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ThreadLocals;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.encoding.Murmur;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceTask;

public final class TaskWorker {
    /**
     * Workers started and not yet finished; changed only while holding this object's lock.
     */
    private int running_count = 0;
    private TaskQueue task_queue;
    private final ThreadPool workerThreadPool;  // thread pool for worker which consumer task in queue
    private final int MAX_THREADS; // max number of threads of thread pool

    public TaskWorker(String threadPoolName, int maxThreadCount) {
        MAX_THREADS = maxThreadCount;
        workerThreadPool = ThreadPools.newCachedThreadPool(threadPoolName, 0, MAX_THREADS * 2, "iscb");

        this.task_queue = new TaskQueue(maxThreadCount);
    }

    //当前租户的租户号
    public void submit(Task task) {
        submit(task, RequestContext.get());
    }

    //当前租户的指定账号
    public void submit(Task task, RequestContext ctx) {
        TraceItem current = TraceStack.current();
        submit(task, current, ctx);
    }

    //当前租户的指定账号, 脱离任务跟踪
    public void submitWithoutTrace(Task task) {
        submit(task, null, RequestContext.get());
    }

    public synchronized void submit(Task task, TraceItem current, RequestContext ctx) {
        // The queue groups tasks by this context's account, and the task later runs under it.
        if (ctx == null) throw new NullPointerException("ctx is null.");

        task_queue.in(ctx, new Triple<>(current, task, ctx));

        // Adds at most one worker per submission; when MAX_THREADS already run it does nothing,
        // because each running worker keeps looping until no ready task is left.
        startWorkThread();
    }

    public synchronized Set<String> getBusyAccounts() {
        return task_queue.getBusyAccounts();
    }

    public synchronized int getQueueSize() {
        return task_queue.size();
    }

    public synchronized boolean exists(String taskId) {
        return task_queue.containsTask(taskId);
    }

    /**
     * Caller must hold the lock.
     */
    private void startWorkThread() {
        if (running_count < MAX_THREADS) {
            running_count++;
            workerThreadPool.execute(new Worker());
        }
    }

    /**
     * Restarts a worker if ready tasks remain, so tasks that became ready after this worker's last
     * take() returned null are not stranded.
     */
    private synchronized void decRunningCount() {
        running_count--;
        if (task_queue.hasReadyTasks()) {
            startWorkThread();
        }
    }

    private synchronized Triple<TraceItem, Task, RequestContext> take() {
        // out() here and done() in release() must run on the same thread, because TaskQueue keeps
        // the taken queue in a thread-local; the Worker loop calls both.
        return task_queue.hasReadyTasks() ? task_queue.out() : null;
    }

    private static void execute(RequestContext ctx, Task task, TraceItem current) {
        if (ctx == null) throw new NullPointerException("ctx is null.");
        if (task == null) throw new NullPointerException("task is null.");

        // A null trace item, as passed by submitWithoutTrace, runs the task outside any trace.
        if (current == null) {
            innerExecute(ctx, task);
        } else {
            executeWithTrace(ctx, task, current);
        }
    }

    private static void executeWithTrace(final RequestContext ctx, final Task task, TraceItem current) {
        TraceStack.trace(current, new TraceTask() {
            @Override
            public void run() {
                innerExecute(ctx, task);
            }
        });
    }

    private static void innerExecute(final RequestContext ctx, final Task task) {
        // Registered before the context is restored and removed in finally, so the map holds only
        // tasks in progress; it is keyed by task instance.
        runningTasks.put(task, new Triple<>(ctx, Thread.currentThread(), System.currentTimeMillis()));
        try {
            RequestContextCreator.restoreForMQ(ctx);
            task.run();
        } catch (Throwable e) {
            String id = task.getId() + "@" + ctx.getAccountId() + ":" + ctx.getTenantCode();
            log.warn("isc task failed. task=" + id, e);
        } finally {
            runningTasks.remove(task);
        }
    }

    private synchronized void release() {
        task_queue.done();
    }

    synchronized int tasksBefore(String taskId) {
        return task_queue.tasksBefore(taskId);
    }

    // Runnable that drains ready tasks from the queue.
    private class Worker implements Runnable {
        @Override
        public void run() {
            try {
                executeTask();
            } finally {
                decRunningCount();
            }
        }

        private void executeTask() {
            while (true) {
                // take new task from queue
                Triple<TraceItem, Task, RequestContext> p = take();
                // No ready queue is left: the worker ends, and decRunningCount decides whether
                // another is needed.
                if (p == null) break;

                try {
                    try {
                        TaskWorker.execute(p.getC(), p.getB(), p.getA());
                    } finally {
                        // Frees the account's running slot even when execute throws, e.g. on a
                        // null task, or the account would stay blocked.
                        release();
                    }
                } finally {
                    // Pool threads are reused, so thread locals are cleared after every task.
                    ThreadLocals.release();
                }
            }
        }

    }

    private static final Log log = LogFactory.getLog(TaskWorker.class);
    private static final Map<Task, Triple<RequestContext, Thread, Long>> runningTasks =
            new ConcurrentHashMap<>(128);

    /**
     * The first element holds the server id and tenant start time, followed by one entry per
     * running task. It needs a current RequestContext, and tasks of that account get "*" after
     * their class name. Tenant and account ids are shown as a fragment plus a Murmur hash, which
     * assumes a non-empty tenant id and an account id of at least four characters.
     */
    public static List<Map<String, Object>> getRunningTasks(){
        List<Map<String, Object>> list = new ArrayList<>(32);
        Map<String, Object> env = new LinkedHashMap<>(8);
        TenantInfo tenant = LicenseCache.getTenant();
        env.put("serverId", NetUtil.getServerId());
        env.put("getStartTime", tenant.getStartTime());
        list.add(env);

        RequestContext current = RequestContext.get();
        long now = System.currentTimeMillis();

        for (Map.Entry<Task, Triple<RequestContext, Thread, Long>> item : runningTasks.entrySet()) {
            Map<String, Object> e = new LinkedHashMap<>(8);
            RequestContext ctx = item.getValue().getA();
            String tenantId = ctx.getTenantId();
            String accountId = ctx.getAccountId();
            String suffix = current.getAccountId().equals(accountId) ? "*" : "";
            e.put("class", item.getKey().getClass().getName() + suffix);
            e.put("startTime", new Timestamp(item.getValue().getC()));
            e.put("elpasedTime", (now - item.getValue().getC()) + "ms");
            e.put("thread", item.getValue().getB().getName());
            e.put("tenant", tenantId.substring(0, 1) + "_" + Murmur.calc32(tenantId));
            e.put("account", accountId.substring(accountId.length() - 4) + "_" + Murmur.calc32(accountId));
            list.add(e);
        }

        return list;
    }
}
