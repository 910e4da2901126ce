/*
 * Schedules tasks fairly across accounts. Each account gets a FIFO SimpleQueue, which sits in the
 * ready group only while it has waiting tasks and fewer running tasks than a per-account
 * threshold; otherwise it sits in the blocked group. in() enqueues a task and may promote its
 * queue. out() takes the head task of the first ready queue and may demote that queue, and done(),
 * called on the same thread, frees the slot again. The threshold shrinks as more accounts hold
 * work, and the class has no locking, so callers must serialise every call.
 */
package kd.isc.iscb.platform.core.task;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.data.RollMap;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.trace.TraceItem;

public class TaskQueue {
    /**
     * Queues that may be served, keyed by account; out() always takes from first().
     */
    private RollMap<String, SimpleQueue> readyQueues;
    /**
     * Also holds queues with no waiting tasks, which stay here until a new task for the account
     * arrives.
     */
    private HashMap<String, SimpleQueue> blockedQueues;
    /**
     * Accounts whose queue has no waiting tasks, subtracted in getThreshold so idle accounts do
     * not shrink the share of busy ones.
     */
    private HashMap<String, SimpleQueue> emptyQueues;
    /**
     * Every waiting task by task id; entries leave when out() hands the task over.
     */
    private HashMap<String, Triple<TraceItem, Task, RequestContext>> tasks;
    private int maxThreads;
    private int maxThreshold;
    /**
     * Queue the current thread last took a task from, so done() can free its slot without being
     * told the account.
     */
    private static final ThreadLocal<SimpleQueue> currentQueue = new ThreadLocal<>();

    /**
     * Account count of the environment, at least 1; falls back to 10 when the lookup throws.
     */
    private static int TOTAL_ACCOUNTS;
    private static final Log log;

    static {
        try {
            TOTAL_ACCOUNTS = Math.max(1, AccountUtils.getAllAccountsOfCurrentEnv().size());
        } catch (Throwable e) {
            TOTAL_ACCOUNTS = 10;
        }
        log = LogFactory.getLog(TaskQueue.class);
    }

    public TaskQueue(int maxThreads) {
        readyQueues = new RollMap<>(128);
        blockedQueues = new HashMap<>(16);
        emptyQueues = new HashMap<>(16);
        tasks = new HashMap<>(256);
        maxThreads = Math.max(maxThreads, 5);
        this.maxThreads = maxThreads;
        // Per-account cap. With 20 threads and 10 accounts, log10(46)≈1.66, so 20/2.66≈7.5
        // truncates to 7; with one account log10(1)=0 and the cap is 20; it is never below 2.
        this.maxThreshold = (int) Math.max(2, maxThreads / (Math.log10(TOTAL_ACCOUNTS * 5 - 4) + 1));
    }

    public boolean containsTask(String taskId) {
        return false;
    }

    public void in(RequestContext ctx, Triple<TraceItem, Task, RequestContext> t) {
        // A task whose id is already waiting is silently ignored.
        if (tasks.putIfAbsent(t.getB().getId(), t) == null) {
            String accountId = ctx.getAccountId();

            // A first-seen account gets a fresh queue that starts blocked and belongs to no group
            // until tryMoveToReady puts it in the ready group.
            SimpleQueue q = getQueue(accountId);
            enqueue(t, q);
            tryMoveToReady(q);
        }
    }

    /**
     * Zero-based position of the task in the queue of the current request's account, or -1 if the
     * task is not waiting or not in that queue.
     */
    public int tasksBefore(String taskId) {
        if (!tasks.containsKey(taskId)) {
            return -1;
        }

        SimpleQueue q = getQueue(RequestContext.get().getAccountId());
        int count = 0;
        for (Triple<TraceItem, Task, RequestContext> t : q.tasks) {
            if (taskId.equals(t.getB().getId())) {
                return count;
            }
            ++count;
        }

        return -1;
    }

    private SimpleQueue getQueue(String accountId) {
        SimpleQueue q = blockedQueues.get(accountId);
        if (q != null) return q;

        q = readyQueues.get(accountId);
        if (q != null) return q;

        return new SimpleQueue(accountId);
    }

    public Triple<TraceItem, Task, RequestContext> out() {
        Map.Entry<String, SimpleQueue> e = readyQueues.first();
        if (e == null) {
            log.warn("就绪队列组是空的。");
            return null;
        }

        SimpleQueue q = e.getValue();
        // A ready queue should always have tasks; an empty one is demoted and null is returned.
        if (q.tasks.isEmpty()) {
            return handleUnexpectedEmptyQueue(q);
        }
        return pollFirst(q);
    }

    private Triple<TraceItem, Task, RequestContext> pollFirst(SimpleQueue q) {
        // Must be set on the thread that will later call done(), or the slot is never released.
        currentQueue.set(q);

        Triple<TraceItem, Task, RequestContext> t = dequeue(q);

        // Counted before tryMoveToBlocked so the threshold check sees it: with threshold 5, the
        // fifth running task blocks the queue.
        ++q.runningCount;
        tasks.remove(t.getB().getId());
        tryMoveToBlocked(q);

        return t;
    }

    private Triple<TraceItem, Task, RequestContext> dequeue(SimpleQueue q) {
        Triple<TraceItem, Task, RequestContext> t = q.tasks.removeFirst();
        // jobCount tracks waiting Job tasks, kept in step by enqueue and dequeue, and feeds
        // getBusyAccounts.
        if (t.getB().isJob()) {
            --q.jobCount;
        }
        return t;
    }

    private void enqueue(Triple<TraceItem, Task, RequestContext> t, SimpleQueue q) {
        q.tasks.addLast(t);
        if (t.getB().isJob()) {
            ++q.jobCount;
        }
    }

    private Triple<TraceItem, Task, RequestContext> handleUnexpectedEmptyQueue(SimpleQueue q) {
        log.warn("空队列混入了就绪队列组中，队列是：" + q.account);
        tryMoveToBlocked(q);
        return null;
    }

    public void done() {
        SimpleQueue q = currentQueue.get();
        if (q != null) {
            --q.runningCount;
            tryMoveToReady(q);
        } else {
            log.warn("当前队列为空，不需要回收。");
        }
    }

    public boolean hasReadyTasks() {
        return !readyQueues.isEmpty();
    }

    /**
     * Accounts in either group whose waiting Job count exceeds the current threshold.
     */
    public Set<String> getBusyAccounts() {
        HashSet<String> accounts = new HashSet<>(16);
        for (SimpleQueue q : readyQueues.values()) {
            collectBusyAccount(accounts, q);
        }

        for (SimpleQueue q : blockedQueues.values()) {
            collectBusyAccount(accounts, q);
        }

        return accounts;
    }

    private void collectBusyAccount(HashSet<String> accounts, SimpleQueue q) {
        int threshold = getThreshold();
        if (q.jobCount > threshold) {
            accounts.add(q.account);
        }
    }

    public int size() {
        return tasks.size();
    }

    private void tryMoveToBlocked(SimpleQueue q) {
        if (!q.isBlocked && shouldBeBlocked(q)) {
            q.isBlocked = true;
            readyQueues.remove(q.account);
            blockedQueues.put(q.account, q);
        }

        // An emptied queue is marked empty but stays in the blocked group.
        if (q.tasks.isEmpty()) {
            emptyQueues.put(q.account, q);
        }
    }

    private void tryMoveToReady(SimpleQueue q) {
        // A queue returns to ready only once it has tasks and its running count is below the
        // threshold.
        if (q.isBlocked && !shouldBeBlocked(q)) {
            q.isBlocked = false;
            readyQueues.put(q.account, q);
            blockedQueues.remove(q.account);
        }

        if (!q.tasks.isEmpty()) {
            emptyQueues.remove(q.account);
        }
    }

    private boolean shouldBeBlocked(SimpleQueue q) {
        return q.tasks.isEmpty() || q.runningCount >= getThreshold();
    }

    private int getThreshold() {
        // Example: maxThreads 20, maxThreshold 7, three queues holding work gives 20/(3+1)=5, so
        // 5; with 30 such queues 20/31=0 is raised to 1.
        int queueCount = blockedQueues.size() + readyQueues.size() - emptyQueues.size();
        int threshold = maxThreads / Math.max(queueCount + 1, 1);
        return Math.min(this.maxThreshold, Math.max(1, threshold));
    }

    private static class SimpleQueue {
        private String account;
        private int jobCount = 0;
        /**
         * Starts blocked so that tryMoveToReady in in() is what inserts a new queue into the ready
         * group.
         */
        private boolean isBlocked = true;
        private int runningCount = 0;
        private LinkedList<Triple<TraceItem, Task, RequestContext>> tasks =
                new LinkedList<>();

        private SimpleQueue(String account) {
            this.account = account;
        }
    }
}
