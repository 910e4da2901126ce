/*
 * Holds one debugging session per account: the user who enabled it, a buffer of script log
 * entries, the breakpoints where script threads are paused, and the last expression result.
 * Methods that change state read user and account from the RequestContext, apply the change
 * locally through their mq method, and broadcast that method name and arguments to the iscb
 * application so nodes receiving it apply the same change. Readers poll getDebugLogs and
 * getBreakpoints with the last timestamp they saw and get null when nothing changed. A background
 * task drops sessions whose last access is over 10 seconds old and resumes their paused threads.
 */
package kd.isc.iscb.platform.core.debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.data.Buffer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.SimpleFC;

public class ScriptDebugCache {
    static {
        ScheduleManager.submit(new DaemonTask() {
            @Override
            public String getId() {
                return ScriptDebugCache.class.getSimpleName();
            }

            @Override
            public void run() {
                try {
                    removeTimeoutDebuggers();
                    // debuggerCount caches the map size so isDebugEnabled and isLogsEnabled can
                    // return false without a lookup when nobody is debugging; it is refreshed here
                    // and wherever a session is added or removed.
                    debuggerCount = debuggers.size();
                } catch (Throwable err) {
                    log.warn("清理过期调试者失败", err);
                } finally {
                    // Rescheduling sits in finally, so one failed sweep does not stop later ones.
                    ScheduleManager.submit(this, 5);
                }
            }

            private void removeTimeoutDebuggers() {
                // A session survives only while mqEnableDebug keeps refreshing lastAccessTime; a
                // last access at 50,000 ms is removed by a sweep at 60,001 ms, whose deadline is
                // 50,001.
                long deadline = System.currentTimeMillis() - 10000L;
                Iterator<Map.Entry<String, Item>> it = ScriptDebugCache.debuggers.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Item> e = it.next();
                    if (e.getValue().lastAccessTime < deadline) {
                        it.remove();
                        // Threads paused for the removed session are resumed so they do not sit
                        // until their own timeout.
                        resumeBreakpoints(e.getValue());
                    }
                }
            }
        }, 5);
    }

    public static int getDebuggerCount() {
        return debuggerCount;
    }

    public static boolean isDebugEnabled() {
        // Sessions are keyed by account, not user, so any request in an account with an active
        // session is traced.
        if (debuggerCount == 0) return false;
        return debuggers.containsKey(getKey());
    }

    public static boolean isLogsEnabled() {
        if (debuggerCount == 0) return false;
        Item item = debuggers.get(getKey());
        if (item == null) return false;
        return !item.logsIgnored;
    }

    public static void enableDebug() {
        RequestContext ctx = RequestContext.get();
        String userId = ctx.getUserId();
        String accountId = ctx.getAccountId();
        mqEnableDebug(userId, accountId);
        // The local change comes first; the third broadcast argument names the mq method that
        // receiving nodes invoke, so renaming an mq method breaks this call.
        BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqEnableDebug", new Object[]{userId, accountId});
    }

    public static void clearLogs() {
        RequestContext ctx = RequestContext.get();
        String userId = ctx.getUserId();
        String accountId = ctx.getAccountId();
        mqClearLogs(userId, accountId);
        BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqClearLogs", new Object[]{userId, accountId});
    }

    public static void setLogsIgnored(boolean ignored) {
        RequestContext ctx = RequestContext.get();
        String userId = ctx.getUserId();
        String accountId = ctx.getAccountId();
        mqSetLogsIgnored(userId, accountId, ignored);
        BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqSetLogsIgnored", new Object[]{userId, accountId, ignored});
    }

    public static void disableDebug() {
        RequestContext ctx = RequestContext.get();
        String userId = ctx.getUserId();
        String accountId = ctx.getAccountId();
        mqDisableDebug(userId, accountId);
        BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqDisableDebug", new Object[]{userId, accountId});
    }

    static void pushLog(Map<String, Object> log) {
        // Counts this call against the SCRIPT_DEBUG_LOG flow-control key, whose max TPS
        // mqEnableDebug sets to 5.
        SimpleFC.visitByKey("SCRIPT_DEBUG_LOG");
        // The id is set once before broadcasting, so every receiver stores the entry under the
        // same id and mqPushLog can drop a repeat.
        log.put("id", Hash.mur16(UUID.randomUUID()));
        RequestContext ctx = RequestContext.get();
        String userId = ctx.getUserId();
        String accountId = ctx.getAccountId();
        mqPushLog(userId, accountId, log);
        BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqPushLog", new Object[]{userId, accountId, log});
    }

    static void attachBreakpoint(Map<String, Object> log) {
        RequestContext ctx = RequestContext.get();
        String userId = ctx.getUserId();
        String accountId = ctx.getAccountId();
        mqAttachBreakpoint(userId, accountId, log);
        BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqAttachBreakpoint", new Object[]{userId, accountId, log});
    }

    static void refreshBreakpoints(String breakpointId, List<Map<String, Object>> breakpoints) {
        RequestContext ctx = RequestContext.get();
        String userId = ctx.getUserId();
        String accountId = ctx.getAccountId();
        mqRefreshBreakpoints(userId, accountId, breakpointId, breakpoints);
        BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqRefreshBreakpoints", new Object[]{userId, accountId, breakpointId, breakpoints});
    }

    public static void mqRefreshBreakpoints(String userId, String accountId, String breakpointId, List<Map<String, Object>> breakpoints) {
        Item item = debuggers.get(accountId);
        // Only an already attached breakpoint has its list replaced; bumping breakpointsTs makes
        // the next getBreakpoints poll return data.
        if (item != null) {
            Map<String, Object> log = item.breakpoints.get(breakpointId);
            if (log != null) {
                log.put("breakpoints", breakpoints);
                item.breakpointsTs = System.currentTimeMillis();
            }
        }
    }

    static void removeBreakpoint(String id) {
        RequestContext ctx = RequestContext.get();
        String userId = ctx.getUserId();
        String accountId = ctx.getAccountId();
        mqRemoveBreakpoint(userId, accountId, id);
        BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqRemoveBreakpoint", new Object[]{userId, accountId, id});
    }

    static void setExprResult(String id, String expr, String result) {
        RequestContext ctx = RequestContext.get();
        String userId = ctx.getUserId();
        String accountId = ctx.getAccountId();
        mqSetExprResult(userId, accountId, id, expr, result);
        BroadcastService.broadcastMessageWithApp("iscb", ScriptDebugCache.class.getName(), "mqSetExprResult", new Object[]{userId, accountId, id, expr, result});
    }

    public static String getExprResult(String id, String expr) {
        RequestContext ctx = RequestContext.get();
        Item item = debuggers.get(ctx.getAccountId());
        if (item == null) return null;
        // A result is returned only for the breakpoint and expression last recorded by
        // mqSetExprResult, so a poll for an older expression gets null.
        if (!Objects.equals(id, item.breakpoint) || !Objects.equals(expr, item.expr)) return null;
        return item.result;
    }

    public static Map<String, Object> getBreakpointInfo(String id) {
        RequestContext ctx = RequestContext.get();
        Item item = debuggers.get(ctx.getAccountId());
        if (item != null) {
            return item.breakpoints.get(id);
        }
        return null;
    }

    public static void mqSetExprResult(String userId, String accountId, String id, String expr, String result) {
        Item item = debuggers.get(accountId);
        // Results for a breakpoint no longer attached are dropped; a session keeps one expression
        // result, so a new one overwrites the previous.
        if (item != null && item.breakpoints.containsKey(id)) {
            item.breakpoint = id;
            item.expr = expr;
            item.result = result;
            item.breakpointsTs = System.currentTimeMillis();
        }
    }

    public static void mqRemoveBreakpoint(String userId, String accountId, String id) {
        Item item = debuggers.get(accountId);
        if (item != null) {
            item.breakpoints.remove(id);
            item.breakpointsTs = System.currentTimeMillis();
        }
    }

    public static Collection<Map<String, Object>> getBreakpoints(long ts) {
        Item item = debuggers.get(getKey());
        if (item == null) return Collections.emptyList();
        // null means nothing changed since ts, while an empty list means there is no session;
        // callers must tell these apart.
        if (item.breakpointsTs <= ts) return null;
        ArrayList<Map<String, Object>> logs = new ArrayList<>();
        for (Map<String, Object> log : item.breakpoints.values()) {
            logs.add(log);
        }
        // Sorts newest first on the "time" text; HH:mm:ss.SSS strings compare in clock order
        // within a day, so "10:00:00.000" comes before "09:59:59.999".
        Collections.sort(logs, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> first, Map<String, Object> second) {
                String s1 = (String) first.get("time");
                String s2 = (String) second.get("time");
                return -s1.compareTo(s2);
            }
        });
        return logs;
    }

    public static Collection<Map<String, Object>> getDebugLogs(long logsTs) {
        Item item = debuggers.get(getKey());
        if (item == null) return Collections.emptyList();
        if (item.logsTs <= logsTs) return null;
        LinkedList<Map<String, Object>> logs;
        // Copies under the same lock that mqPushLog and mqClearLogs take, reversing through
        // addFirst so the newest entry comes first.
        synchronized (item.logs) {
            logs = new LinkedList<>();
            for (Map<String, Object> log : item.logs) {
                logs.addFirst(log);
            }
        }
        return logs;
    }

    public static void mqDisableDebug(String userId, String accountId) {
        Item item = debuggers.get(accountId);
        // Only the user who enabled the session can end it; another user's request on the same
        // account leaves it in place.
        if (item != null && item.user.equals(userId)) {
            // Paused threads are resumed before the session is removed, so none stays suspended
            // after debugging ends.
            resumeBreakpoints(item);
            debuggers.remove(accountId);
            debuggerCount = debuggers.size();
        }
    }

    public static void mqSetLogsIgnored(String userId, String accountId, boolean ignored) {
        Item item = debuggers.get(accountId);
        if (item != null) {
            item.logsIgnored = ignored;
        }
    }

    public static void mqPushLog(String userId, String accountId, Map<String, Object> log) {
        Item item = debuggers.get(accountId);
        if (item != null) {
            synchronized (item.logs) {
                Map<String, Object> last = item.logs.last();
                // A log whose id equals the last stored one is dropped, so the same entry arriving
                // twice in a row is kept once; logsTs is bumped either way.
                if (last == null) {
                    item.logs.add(log);
                } else if (!Objects.equals(last.get("id"), log.get("id"))) {
                    item.logs.add(log);
                }
            }
            item.logsTs = System.currentTimeMillis();
        }
    }

    public static void mqAttachBreakpoint(String userId, String accountId, Map<String, Object> log) {
        Item item = debuggers.get(accountId);
        if (item != null) {
            // Entries are keyed by the "id" that ScriptDebugCoordinator puts in, the same id
            // ScriptDebugSignal uses for the paused thread.
            item.breakpoints.put((String) log.get("id"), log);
            item.breakpointsTs = System.currentTimeMillis();
        }
    }

    public static void mqEnableDebug(String userId, String accountId) {
        Item item = debuggers.get(accountId);
        // The first caller in an account owns the session; later calls from any user only refresh
        // lastAccessTime, which keeps the session alive past the 10-second sweep.
        if (item == null) {
            debuggers.put(accountId, new Item(userId));
            debuggerCount = debuggers.size();
        } else {
            item.lastAccessTime = System.currentTimeMillis();
        }
        // Each call sets the SCRIPT_DEBUG_LOG rate checked in pushLog to 5 again.
        SimpleFC.setMaxTpsByKey("SCRIPT_DEBUG_LOG", 5);
    }

    public static String getDebugUser() {
        Item item = debuggers.get(getKey());
        if (null == item) {
            return null;
        }
        // Turns the stored user id into a display name through ProxyUserUtil.
        return D.s(ProxyUserUtil.get(item.user).get("name"));
    }

    public static String getDebugUserId() {
        Item item = debuggers.get(getKey());
        if (null == item) {
            return null;
        }
        return item.user;
    }

    public static void mqClearLogs(String userId, String accountId) {
        Item item = debuggers.get(accountId);
        if (item != null) {
            synchronized (item.logs) {
                item.logs.clear();
            }
            item.logsTs = System.currentTimeMillis();
        }
    }

    private static String getKey() {
        RequestContext ctx = RequestContext.get();
        return ctx.getAccountId();
    }

    private static void resumeBreakpoints(Item item) {
        // Each id goes to ScriptDebugSignal.resume, which wakes the thread locally or broadcasts
        // when this node does not hold that breakpoint.
        for (Object id : item.breakpoints.keySet().toArray()) {
            ScriptDebugSignal.resume((String) id);
        }
    }

    /**
     * Written by the sweep and on session add or remove, read by request threads; volatile makes
     * each write visible to them.
     */
    private static volatile int debuggerCount = 0;
    private static Map<String, Item> debuggers = new ConcurrentHashMap<>(64);
    private static final Log log = LogFactory.getLog(ScriptDebugCache.class);

    /**
     * Per-account session state; fields are volatile because broadcast handlers, the sweep task
     * and polling requests touch them from different threads.
     */
    private static class Item {
        private final String user;
        /**
         * All three timestamps start at creation time, so a first poll with ts 0 returns the
         * current, possibly empty, state.
         */
        private volatile long lastAccessTime = System.currentTimeMillis();
        private volatile long logsTs = System.currentTimeMillis();
        private volatile long breakpointsTs = System.currentTimeMillis();
        private volatile boolean logsIgnored = false;
        private volatile String expr;
        private volatile String result;
        private volatile String breakpoint;
        /**
         * Every access in this class synchronizes on this buffer.
         */
        private final Buffer<Map<String, Object>> logs = new Buffer<>(64);
        private final ConcurrentHashMap<String, Map<String, Object>> breakpoints =
                new ConcurrentHashMap<>(64);

        Item(String user) {
            this.user = user;
        }
    }
}
