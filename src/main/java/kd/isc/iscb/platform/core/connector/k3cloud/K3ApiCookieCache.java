/*
 * Caches one login session per pair of tenant account id and connection id, and keeps it alive in
 * the background. get reads the map without locking. When the entry is missing or older than 16
 * minutes, get enters doLogin. doLogin is synchronized on the class and checks the entry again, so
 * concurrent callers run the login script once. Each login stores the session with its time and
 * schedules a refresher task. That task runs the connection factory's refresh script with the last
 * session, stores the new session and time, and reschedules itself. A failed refresh is only
 * logged and not rescheduled, so the entry ages out and the next get logs in again.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudMLStringSetter;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.trace.TraceManager;

public class K3ApiCookieCache {
    private static final Log log = LogFactory.getLog(K3ApiCookieCache.class);
    /**
     * Key is (account id, connection id); value is (session object, millisecond time it was
     * obtained or refreshed).
     */
    private static final Map<Pair<String, Long>, Pair<Object, Long>> cookies = new ReadLockFreeMap<Pair<String, Long>, Pair<Object, Long>>();

    public static Object get(DynamicObject cfg, Script loginScript) {
        String accountId = RequestContext.get().getAccountId();
        Long connectionId = D.l(cfg.get("id"));
        Pair<String, Long> key = new Pair(accountId, connectionId);
        Pair<Object, Long> cookie = cookies.get(key);
        if (!isValid(cookie)) {
            cookie = doLogin(cfg, key, loginScript);
        }
        return cookie.getKey();
    }

    /**
     * The second lookup under the lock lets a caller that waited here reuse the session another
     * thread just created.
     */
    private static synchronized Pair<Object, Long> doLogin(DynamicObject cfg, Pair<String, Long> key, Script loginScript) {
        Pair<Object, Long> cookie = cookies.get(key);
        if (isValid(cookie)) {
            return cookie;
        }
        return createCookie(cfg, key, loginScript);
    }

    /**
     * The entry is stored before the refresher is scheduled, so readers see the new session at
     * once.
     */
    private static Pair<Object, Long> createCookie(DynamicObject cfg, Pair<String, Long> key, Script loginScript) {
        Object sessionId = eval(cfg, loginScript);
        Pair<Object, Long> cookie = new Pair(sessionId, System.currentTimeMillis());
        cookies.put(key, cookie);
        refresherCookie(key, sessionId);
        return cookie;
    }

    static Object eval(DynamicObject cfg, Script script) {
        Map<String, Object> ctx = createContext(cfg, null);
        return script.eval(ctx);
    }

    /**
     * The lifetime is 16 minutes, 960000 ms. A session stamped at t is valid while the current
     * time is below t + 960000.
     */
    private static boolean isValid(Pair<Object, Long> cookie) {
        if (cookie == null) {
            return false;
        }
        Long loginTime = (Long) cookie.getValue();
        return System.currentTimeMillis() < loginTime + 16 * 60 * 1000;
    }

    private static void refresherCookie(Pair<String, Long> key, Object sessionId) {
        LightTask task = new refresherCookie(key, sessionId);
        ScheduleManager.submit(task, 900);
    }

    private static final class refresherCookie implements LightTask {

        private Pair<String, Long> key;
        private Object sessionId;

        private refresherCookie(Pair<String, Long> key, Object sessionId) {
            this.key = key;
            this.sessionId = sessionId;
        }

        @Override
        public void run() {
            try {
                TraceManager.disableTrace();
                Pair<Object, Long> cookieValue = getCookieValue(key, sessionId);
                cookies.put(key, cookieValue);
                // The stored session becomes the input for the next refresh, and the new timestamp
                // keeps isValid true between runs.
                sessionId = cookieValue.getKey();
                ScheduleManager.submit(this, 900);
            } catch (Exception e) {
                log.warn("刷新会话(" + key.getValue() + ")失败！", e);
            }
        }

        private Pair<Object, Long> getCookieValue(Pair<String, Long> key, Object sessionId) {
            // Looks the connection up by connection id. Its factory must be a
            // K3CloudProxyConnectFactory, since the refresh script comes from there.
            ConnectionWrapper cn = ConnectionManager.getConnection(key.getB());
            K3CloudProxyConnectFactory factory = (K3CloudProxyConnectFactory) cn.getFactory();
            Map<String, Object> ctx = K3ApiCookieCache.createContext(cn.getConfig(), sessionId);
            Object session = factory.getRefreshScript().eval(ctx);
            return new Pair<Object, Long>(session, System.currentTimeMillis());
        }

        @Override
        public String getId() {
            return null;
        }

    }

    public static Map<String, Object> createContext(DynamicObject cfg, Object session) {
        // Nine entries match the initial capacity. Scripts read these "$" names, with "$session"
        // null for a fresh login and the previous session for a refresh.
        Map<String, Object> ctx = new HashMap<String, Object>(9);
        ctx.put("$protocal", cfg.get("http_protocal"));
        ctx.put("$ip", cfg.get("server_ip"));
        ctx.put("$port", cfg.get("server_port"));
        ctx.put("$user", cfg.get("user"));
        ctx.put("$password", cfg.get("password"));
        ctx.put("$lang", K3CloudMLStringSetter.getMLkay(cfg.get("icid")));
        ctx.put("$data_center", cfg.get("data_center"));
        ctx.put("$session", session);
        ctx.put("$web_app", cfg.get("web_app"));
        return ctx;
    }
}
