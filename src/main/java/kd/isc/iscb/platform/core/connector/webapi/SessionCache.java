/*
 * Caches the result of a connection's login script, keyed first by the request's account and then
 * by connection id. getLoginInfo returns the cached value, or calls createSession, which runs the
 * login script, stores the item and schedules a SessionRefresher. Each refresher run evaluates the
 * factory's refresh script, replaces the login info and reschedules itself. On any failure it
 * drops the entry, so the next call logs in again. createContext builds the variable map shared by
 * the login, refresh, invoke and test scripts.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskWorker;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;

public class SessionCache {

    /**
     * Clears only the current account's map, because getCache resolves the account from the
     * request context.
     */
    public static void clearCache() {
        getCache().clear();
    }

    public static Object getLoginInfo(DynamicObject cfg, Script loginScript, Map<String, Object> extensions) {
        Map<Long, Item> cache = getCache();
        long id = D.l(cfg.get("id"));
        Item item = cache.get(id);
        if (item != null) {
            return item.loginInfo;
        }
        TraceItem current = TraceManager.current();
        // A hit above returns without running any script. On a miss with an active trace item,
        // tracing is suspended around the login, and the finally block below restores it even if
        // the script throws.
        if (current == null || current.isDisableTrace()) {
            item = createSession(cache, id, cfg, loginScript, extensions);
        } else {
            item = createSessionWithoutTrace(cfg, loginScript, extensions, cache, id, current);
        }
        return item.loginInfo;
    }

    private static Item createSessionWithoutTrace(DynamicObject cfg, Script loginScript, Map<String, Object> extensions, Map<Long, Item> cache, long id,
        TraceItem current) {
        //跟踪项已禁用的再创建下，避免串接
        current.disableTrace();
        try {
            return createSession(cache, id, cfg, loginScript, extensions);
        } finally {
            current.enableTrace();
        }
    }

    /**
     * The item is stored only after the login script succeeds. A failure is wrapped with the
     * configuration's name and number and nothing is cached, so the next call retries. The item is
     * put into the cache before the refresher is scheduled, which lets the refresher's identity
     * check find this exact item.
     */
    private static Item createSession(Map<Long, Item> cache, long id, DynamicObject cfg, Script loginScript, Map<String, Object> extensions) {
        Item item = new Item();
        item.connectionId = id;
        try {
            item.loginInfo = eval(cfg, loginScript, extensions);
        } catch (Exception e) {
            String linkName = D.s(cfg.get("name"));
            String linkNumber = D.s(cfg.get("number"));
            throw new IscBizException("连接配置【" + linkName + "（" + linkNumber + "）】的连接类型登录脚本执行异常，", e);
        }
        item.extensions = extensions;
        cache.put(id, item);
        createRefreshTask(item);
        return item;
    }

    private static void createRefreshTask(Item item) {
        LightTask task = new SessionRefresher(item);
        int delay = getDelayTime(item);
        ScheduleManager.submit(task, delay);
    }

    /**
     * The default delay is 900 seconds. If the login info is a map with a positive "$refreshTime"
     * in epoch milliseconds, the delay is the number of seconds left until that time, with a floor
     * of 5. For example, a refresh time 120000 ms ahead gives 120, and one already past gives 5.
     */
    private static int getDelayTime(Item item) {
        int delay = 15 * 60; //15分钟
        if (item.loginInfo instanceof Map) {
            long refreshTime = D.l(((Map<String, Object>) item.loginInfo).get("$refreshTime"));
            //如果存在指定刷新时间，则使用；否则默认15分钟
            if (refreshTime > 0L) {
                long diff = (refreshTime - System.currentTimeMillis()) / 1000L; //刷新间隔
                delay = Math.max(5, (int) diff); //至少间隔5秒
            }
        }
        return delay;
    }

    /**
     * Runs a script with "$session" bound to null; it is used for login and for the factory's test
     * script.
     */
    static Object eval(DynamicObject cfg, Script script, Map<String, Object> extensions) {
        Map<String, Object> ctx = createContext(cfg, null, extensions);
        return script.eval(ctx);
    }

    /**
     * Extensions are added first, so the fixed "$" keys, "invokeMicroService2" and "this" override
     * any extension with the same name.
     */
    static Map<String, Object> createContext(DynamicObject cfg, Object session, Map<String, Object> extensions) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.putAll(extensions);
        ctx.put("$protocal", cfg.get("http_protocal"));
        ctx.put("$ip", cfg.get("server_ip"));
        ctx.put("$port", cfg.get("server_port"));
        ctx.put("$user", cfg.get("user"));
        ctx.put("$password", cfg.get("password"));
        ctx.put("$lang", cfg.get("icid"));
        ctx.put("$data_center", cfg.get("data_center"));
        ctx.put("$session", session);
        ctx.put("$web_app", cfg.get("web_app"));
        ctx.put("$tenant_id", cfg.get("tenant"));
        ctx.put("$account_id", cfg.get("account"));
        ctx.put("$app_id", cfg.get("appid"));
        ctx.put("$app_securet", cfg.get("appsecret"));
        ctx.put("invokeMicroService2", new MicroServiceInvoker2());
        ctx.put("this", new DynamicObjectContext(cfg));
        return ctx;
    }

    /**
     * Depends on the current RequestContext for the account id, and creates an empty
     * per-connection map the first time an account is seen.
     */
    private static ReadLockFreeMap<Long, SessionCache.Item> getCache() {
        String account = RequestContext.get().getAccountId();//先按租户分，再按连接分
        ReadLockFreeMap<Long, SessionCache.Item> cache = caches.get(account);
        if (cache == null) {
            caches.put(account, new ReadLockFreeMap<Long, SessionCache.Item>());
            cache = caches.get(account);
        }
        return cache;
    }

    /**
     * Scheduled task that keeps one cached item fresh. Its random id is fixed when the task is
     * created, and each reschedule submits this same instance.
     */
    private static final class SessionRefresher implements LightTask {
        private final SessionCache.Item item;
        private String id = UUID.randomUUID().toString();

        private SessionRefresher(SessionCache.Item item) {
            this.item = item;
        }

        @Override
        public void run() {
            // Stops quietly when the entry has been cleared or replaced by a newer login, so an
            // outdated refresher never overwrites the entry or reschedules itself.
            if (getCache().get(item.connectionId) != item) {
                return;
            }
            try {
                TraceManager.disableTrace();
                Object loginInfo = evalRefreshScript(item);
                refreshLoginInfo(item, loginInfo);
                int delay = getDelayTime(item);
                ScheduleManager.submit(this, delay);
            } catch (Throwable e) {
                Map<Long, SessionCache.Item> cache = getCache();
                cache.remove(item.connectionId);
                log.warn("刷新会话(" + item.connectionId + ")失败！", e);
            }
        }

        private void refreshLoginInfo(SessionCache.Item item, Object loginInfo) {
            item.loginInfo = loginInfo;
        }

        /**
         * Item keeps only the connection id, so the configuration and factory are fetched through
         * ConnectionManager. The current login info is bound as "$session" for the refresh script.
         */
        private Object evalRefreshScript(SessionCache.Item item) {
            ConnectionWrapper cn = ConnectionManager.getConnection(item.connectionId);
            WebApiConnectionFactory factory = (WebApiConnectionFactory) cn.getFactory();
            Map<String, Object> ctx = createContext(cn.getConfig(), item.loginInfo, item.extensions);
            Object loginInfo = factory.getRefreshScript().eval(ctx);
            return loginInfo;
        }

        @Override
        public String getId() {
            return id;
        }
    }

    /**
     * loginInfo is volatile so that a value replaced on the refresher's thread is visible to
     * request threads reading the cache.
     */
    private static class Item {
        private long connectionId;
        private volatile Object loginInfo;
        private Map<String, Object> extensions;
    }

    /*
     * 按租户（账号）隔离缓存
     * */
    private static final ReadLockFreeMap<String, ReadLockFreeMap<Long, Item>> caches = new ReadLockFreeMap<String, ReadLockFreeMap<Long, Item>>();
    private static final Log log = LogFactory.getLog(TaskWorker.class);
}
