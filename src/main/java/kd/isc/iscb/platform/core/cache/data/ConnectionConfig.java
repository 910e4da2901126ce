/*
 * Caches database link configuration records by registering a factory, when the class loads, that
 * wraps each "isc_database_link" record in a ConnectionConfig. Construction rewrites the record so
 * that non-blank new password and new app secret values replace the stored ones. The static
 * getters then return either the adjusted record or the wrapper from CacheableObjectManager. Each
 * wrapper also carries a small per-instance property map for callers' own values.
 */
package kd.isc.iscb.platform.core.cache.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class ConnectionConfig implements ObjectSizeIgnored {
    private static final String FIELD_APPSECRET_NEW = "appsecret_new";
    private static final String FIELD_APPSECRET = "appsecret";
    private static final String FIELD_NEWKEY = "newpwd";
    private static final String FIELD_OLDKEY = "password";
    private DynamicObject cfg;
    /**
     * Per-instance store behind getProperty and setProperty. As a ConcurrentHashMap, it makes
     * setProperty throw NullPointerException for a null name or value.
     */
    private Map<String, Object> cache = new ConcurrentHashMap<String, Object>(12);

    static {
        CacheableObjectManager.registerFactory(new CacheableObjectFactory<ConnectionConfig>() {

            @Override
            public String entityType() {
                return "isc_database_link";
            }

            @Override
            public ConnectionConfig create(DynamicObject cfg) {
                return new ConnectionConfig(cfg);
            }

            @Override
            public Class<ConnectionConfig> target() {
                return ConnectionConfig.class;
            }
        });
    }

    /**
     * Changes the given record in place before keeping it, so every caller of getConfig sees the
     * synced password and app secret rather than the stored ones.
     */
    private ConnectionConfig(DynamicObject cfg) {

        //newpwd 非空时覆盖 password
        syncNewPassword(cfg);

        //appsecret_new 非空时覆盖 appsecret
        syncNewAppsecret(cfg);

        this.cfg = cfg;
    }

    private void syncNewAppsecret(DynamicObject cfg) {
        String appsecretNew = cfg.getString(FIELD_APPSECRET_NEW);
        if (!isEmptyPassword(appsecretNew)) {
            cfg.set(FIELD_APPSECRET, appsecretNew);
        }
    }

    private void syncNewPassword(DynamicObject cfg) {
        String newpwd = cfg.getString(FIELD_NEWKEY);
        if (!isEmptyPassword(newpwd)) {
            cfg.set(FIELD_OLDKEY, newpwd);
        }
    }

    public void setProperty(String property, Object value) {
        this.cache.put(property, value);
    }

    public Object getProperty(String property) {
        return this.cache.get(property);
    }

    public static ConnectionConfig getConnectionConfig(long dbLink) {
        return CacheableObjectManager.get(ConnectionConfig.class, dbLink);
    }

    /**
     * Returns true for null, the empty string, and strings of exactly one, two or three spaces.
     * Any other value, such as four spaces or a tab, counts as non-empty and would overwrite the
     * old field.
     */
    public static boolean isEmptyPassword(String s) {
        if (s == null) {
            return true;
        }
        if ("".equals(s)) {//防止空字符串被写入
            return true;
        }
        if (" ".equals(s)) {//防止单个空格被写入
            return true;
        }
        if ("  ".equals(s)) {//防止两个空格被写入
            return true;
        }
        if ("   ".equals(s)) {//防止三个空格被写入
            return true;
        }
        return false;
    }

    public static DynamicObject getConfig(long dbLink) {
        try {
            ConnectionConfig info = CacheableObjectManager.get(ConnectionConfig.class, dbLink);
            // Any failure in the lookup or in the account check is rethrown as IscBizException,
            // whose message ends with the cause's message.
            ConnectorUtil.checkAccountId(info.cfg);
            return info.cfg;
        } catch (Exception e) {
            throw new IscBizException("操作失败，请检查您的数据源是否配置正确。错误原因：" + e.getMessage(), e);
        }
    }

    public static DynamicObject getByNumber(String number) {
        ConnectionConfig info = CacheableObjectManager.getByNumber(ConnectionConfig.class, number);
        // Returns null when no record has that number, instead of throwing.
        return info == null ? null : info.cfg;
    }

}
