/*
 * Caches one login session cookie per account and connection configuration, so that outgoing calls
 * can reuse it. A call to get returns a CookieSetter for a cached value that is still valid, or
 * logs in first. Each login stores the cookie text and the login time under the same key. The
 * first successful login through get also starts a repeating task that logs in again on a
 * schedule, so the cached value stays fresh until a refresh fails.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.cookie;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.Pair;

public class CookieCache {

    private static final Log log = LogFactory.getLog(CookieCache.class);

    private static final LocalMemoryCache cookies;

    /**
     * Keys that already have a refresh task; adding a key here is what allows a new task to be
     * scheduled.
     */
    private static final Set<String> refreshers = ConcurrentHashMap.newKeySet();

    static {
        CacheConfigInfo info = new CacheConfigInfo();
        // The timeout is 600000 (1000 × 60 × 10); this is separate from the 960000 ms age check in
        // isValid.
        info.setTimeout(1000 * 60 * 10);
        info.setMaxMemSize(512);
        CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
        cookies = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_XK_COOKIES", "bd", info);
    }

    public static void remove(DynamicObject cfg) {
        cookies.remove(getCookiesKey(cfg));
    }

    public static CookieSetter get(DynamicObject cfg) {
        String key = getCookiesKey(cfg);
        Pair<String, Long> cookie = (Pair<String, Long>) cookies.get(key);
        // A missing or expired entry triggers a login, so the returned setter always carries a
        // value taken from the cache.
        if (!isValid(cookie)) {
            cookie = doLogin(cfg, key);
        }
        return new CookieSetter(cookie.getKey());
    }

    public static void connectCloud(K3CloudProxyContext ctx) {
        String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.AuthService.ValidateUser.common.kdsvc";
        // POST请求
        Object param = K3CloudUtil.getParas(ctx.getConfig());

        CookieReader reader = new CookieReader();
        // 调用星空WEBAPI登录接口
        Object login = NetUtil.httpInvoke(url, K3CloudUtil.getRequestParams(param), "UTF-8", reader);

        // Anything other than a map response, or a map whose LoginResultType is not 1, ends in an
        // IscBizException that includes the URL and the raw response.
        if (login instanceof Map) {
            Map<String, Object> loginResult = (Map<String, Object>) login;
            int loginResultType = D.i(loginResult.get("LoginResultType"));
            if (loginResultType == 1) {
                // 登录成功
                String cookieVal = reader.getCookieVal();
                // Stores the session cookie found by the reader, with the current time as the
                // login time for isValid.
                cookies.put(getCookiesKey(ctx.getConfig()), new Pair<String, Long>(cookieVal, System.currentTimeMillis()));
                return;
            }
            throw new IscBizException("调用星空WEBAPI登录接口失败，登录地址：" + url + "，失败原因：" + login);
        }
        throw new IscBizException("调用星空WEBAPI登录接口失败，登录地址：" + url + "，失败原因：" + login);
    }

    private static String getCookiesKey(DynamicObject cfg) {
        String accountId = RequestContext.get().getAccountId();
        Object connectionId = cfg.get("id");
        // For example, account "100" and connection id 42 give the key "100@42".
        return accountId + '@' + connectionId;
    }

    private static Pair<String, Long> doLogin(DynamicObject cfg, String key) {
        // Reads the cache again, so a cookie stored since the check in get is reused without
        // another login.
        Pair<String, Long> cookie = (Pair<String, Long>) cookies.get(key);
        if (isValid(cookie)) {
            return cookie;
        }

        return createCookie(cfg, key);
    }

    private static Pair<String, Long> createCookie(DynamicObject cfg, String key) {
        connectCloud(new K3CloudProxyContext(cfg));
        // Scheduled only after a successful login, because connectCloud throws on failure.
        refresherCookie(key, cfg);
        return (Pair<String, Long>) cookies.get(getCookiesKey(cfg));

    }

    private static boolean isValid(Pair<String, Long> cookie) {
        if (cookie == null) {
            return false;
        }
        // 登录后16分钟内视为有效
        long loginTime = cookie.getValue();
        // Login at time T stays valid while now < T + 960000 ms; at T + 960000 it counts as
        // expired.
        return System.currentTimeMillis() < loginTime + 960000;
    }

    private static void refresherCookie(String key, DynamicObject cfg) {
        // A key with a running refresh task is skipped, so each key has at most one task.
        if (!refreshers.add(key)) {
            return;
        }
        LightTask task = new refresherCookie(key, cfg);
        ScheduleManager.submit(task, 900);
    }

    /**
     * Logs in again for one key, then schedules itself again with the same delay of 900.
     */
    private static final class refresherCookie implements LightTask {
        private String key;
        private DynamicObject cfg;

        private refresherCookie(String key, DynamicObject cfg) {
            this.key = key;
            this.cfg = cfg;
        }

        @Override
        public void run() {
            try {
                CookieCache.connectCloud(new K3CloudProxyContext(cfg));
                ScheduleManager.submit(this, 900);
            } catch (Exception e) {
                // Removing the key lets the next login through createCookie start a new refresh
                // task.
                CookieCache.refreshers.remove(key);
                CookieCache.log.warn("刷新会话(" + key + ")失败！", e);
            }
        }

		@Override
		public String getId() {
			return null;
		}
    }

}
