/*
 * Reads application parameters as key/value rows from T_ISC_APP_PARAMS and keeps the whole map in
 * a local memory cache, one cache per account, under a single key. Reads go through the cache and
 * fill it from the database on a miss. Writes and deletes go to the table first and then clear the
 * current account's cache, so the next read reloads every row. The static block tries one load
 * when the class is loaded and only logs a warning if it fails, for example when no request
 * context is available yet.
 */
package kd.isc.iscb.platform.core.app;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class AppParameterServiceHelper {
    private static final String T_ISC_APP_PARAMS = "T_ISC_APP_PARAMS";
    /**
     * Fixed key under which the full parameter map is stored in each account's cache.
     */
    private static final String APPID = "TV3/VDJ86RC";
    private static Log logger = LogFactory.getLog(AppParameterServiceHelper.class);

    static {
        try {
            // A failure here is swallowed so that loading the class never fails; later reads will
            // retry the load on a cache miss.
            getAllParameters();
        } catch (Exception e) {
            logger.warn("unable to load config from T_ISC_APP_PARAMS.", e);
        }
    }

    /**
     * 从数据库中获取所有配置项的键值对，并放入缓存
     *
     * @return 所有配置项
     */
    public static Map<String, Object> getAllParameters() {
        Map<String, Object> result = loadFromDB();
        // Copies the freshly loaded rows into the map held in the cache. If the cache was empty,
        // getAllParametersFromCache loads the table a second time and caches that map.
        putAppParametersToCache(result);
        return result;
    }

    private static Map<String, Object> loadFromDB() {
        return DB.query(DBRoute.of("ISCB"), "SELECT " + "FID, FVALUE FROM " + T_ISC_APP_PARAMS, null,
                rs -> {
                    Map<String, Object> params = new HashMap<>(16);
                    while (rs.next()) {
                        // FID becomes the key and FVALUE the value, so every loaded value is a
                        // String or null.
                        params.put(rs.getString(1), rs.getString(2));
                    }
                    return params;
                });
    }

    /**
     * 保存配置项
     *
     * @param params 配置项列表
     */
    public static void putAppParameters(Map<String, Object> params) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // All entries share one connection. A failing entry, such as a null value rejected
                // by updateRecord, stops the loop and skips the cache clear below.
                updateRecord(cn, entry.getKey(), entry.getValue());
            }
        } finally {
            DbUtil.close(cn, true);
        }
        // Runs only after every write succeeded; it drops the whole cached map for this account
        // rather than patching single keys.
        clearCache();
    }

    /**
     * 保存或修改单个配置项
     *
     * @param key   配置项key值
     * @param value 配置项value值
     */
    public static void putAppParameter(String key, String value) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            updateRecord(cn, key, value);
        } finally {
            DbUtil.close(cn, true);
        }
        clearCache();
    }

    private static void clearCache() {
        // Only the current account's cache is cleared; other accounts keep their cached maps.
        LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
        cache.clear();
    }

    /**
     * 删除一个参数
     *
     * @param key 参数key
     */
    public static void removeAppParameter(String key) {
        DB.execute(DBRoute.of("ISCB"), "DELETE FROM " + T_ISC_APP_PARAMS + " WHERE FID = ?",
                new String[]{key});
        // 删除和缓存同步问题
        clearCache();
    }

    /**
     * 更新已存在的记录或插入新纪录
     *
     * @param cn dc链接
     * @param id 配置名称
     * @param value 配置值
     */
    private static void updateRecord(Connection cn, String id, Object value) {
        // Null keys or values are rejected before any SQL runs.
        Assert.isTrue(id != null && value != null, "配置字段和值不能为空。");

        Object count = DbUtil.executeScalar(cn, "SELECT count(*) FROM " + T_ISC_APP_PARAMS + " WHERE FID = ?",
                Collections.singletonList(id), Collections.singletonList(Types.VARCHAR));
        // This is an upsert done as count-then-write. A zero count inserts a new row with the key.
        // Otherwise the existing row's value is updated. Both paths record the current user id and
        // the current time.
        if (D.l(count) == 0) {
            List<Object> values = Arrays.asList(id, D.s(value), D.l(RequestContext.get().getUserId()), D.t(System.currentTimeMillis()));
            List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP);
            DbUtil.executeUpdate(cn, "INSERT INTO " + T_ISC_APP_PARAMS + " (FID, FVALUE, FMODIFIER, FMODIFIED_TIME) VALUES(?,?,?,?)",
                    values,
                    types);
        } else {
            List<Object> values = Arrays.asList(D.s(value), D.l(RequestContext.get().getUserId()), D.t(System.currentTimeMillis()), id);
            List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP, Types.VARCHAR);
            DbUtil.executeUpdate(cn, "UPDATE " + T_ISC_APP_PARAMS + " SET FVALUE = ?, FMODIFIER =?, FMODIFIED_TIME = ? where FID = ?",
                    values,
                    types);
        }
    }

    /**
     * 获取缓存中指定参数的内容
     *
     * @param key 参数key
     * @return the application parameter
     */
    public static Object getParameterFromCache(String key) {
        LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
        Object data = cache.get(APPID);
        // On a miss, the whole table is loaded and cached, and the key is answered from that fresh
        // map.
        if (data == null) {
            Map<String, Object> params = loadFromDB();
            cache.put(APPID, params);
            return params.get(key);
        } else {
            // A cached entry that is not a Map yields null rather than an error.
            if (data instanceof Map) {
                return ((Map) data).get(key);
            }
        }
        return null;
    }

    /**
     * 获取缓存中全部参数的内容
     *
     * @return the application parameters
     */
    public static Map<String, Object> getAllParametersFromCache() {
        LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
        // The map returned here is the cached instance itself, so changes made by callers, as in
        // putAppParametersToCache, change the cache.
        Map<String, Object> data = (Map) cache.get(APPID);
        if (data == null) {
            data = loadFromDB();
            cache.put(APPID, data);
        }
        return data;
    }

    /**
     * 保存一组参数到缓存中
     * @param params 参数列表
     */
    private static void putAppParametersToCache(Map<String, Object> params) {
        Map<String, Object> data = getAllParametersFromCache();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }

    }

    /**
     * 获取应用是否启用了管控开关。若获取开关值错误，默认为false
     *
     * @return boolean 是否启用了管控开关
     */
    public static boolean isEnableControl() {
        try {
            // Only the exact string "yes" enables control. A missing key, any other value, or an
            // exception during lookup gives false.
            return "yes".equals(getParameterFromCache("enable_control"));
        } catch (Exception e) {
            logger.warn("get enable_control param value failed", e);
            return false;
        }
    }

    /**
     * 获取参数的存储本地缓存对象
     */
    private static LocalMemoryCache getLocalCache(String acctId) {
        CacheConfigInfo info = new CacheConfigInfo();
        // 3 * 1440 * 10 gives a timeout of 43,200. A new config object is built on each call, but
        // the named cache for the account is only created when it does not exist yet.
        info.setTimeout(3 * 1440 * 10);
        info.setMaxMemSize(10000);
        return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, "ISC_APP_PARAMETER", info);
    }


}
