/*
 * Registry of connection-type factories, kept separately for each account. For an account it loads
 * connection types from t_iscb_connection_type, adds built-in defaults for types missing there,
 * and stores the map. The first lookup for an account loads it lazily, and the reset methods
 * reload it. Each Item creates its factory on first use by reflection, binding scripts when the
 * factory is extensible, and keeps any creation exception in place of the factory. get and getForm
 * throw for unknown types or failed creation, while find returns null.
 */
package kd.isc.iscb.platform.core.factory;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.connector.db_proxy.DatabaseProxyConnectionFactory;
import kd.isc.iscb.platform.core.connector.dummy.DummyConnectionFactory;
import kd.isc.iscb.platform.core.connector.eas.EasProxyConnectionFactory;
import kd.isc.iscb.platform.core.connector.ierp.IERPConnectionFactory;
import kd.isc.iscb.platform.core.connector.ischub.IscHubConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.MySqlConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.OracleConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.PgSqlConnectionFactory;
import kd.isc.iscb.platform.core.connector.jdbc.SqlServerConnectionFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyConnectFactory;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.platform.core.connector.webapi.SessionCache;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalKafkaFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalMqsFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalRabbitFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.ExternalRocketFactory;
import kd.isc.iscb.platform.core.dc.mq.factory.InternalRabbitFactory;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.ReflectionUtil;

public final class FactoryManager {
    private static Log logger = LogFactory.getLog(FactoryManager.class);

    /**
     * Throws UnsupportedOperationException for an unregistered type, and rethrows through D.e the
     * exception kept from a failed factory creation.
     */
    public static Object get(String type) {
        Item item = getItem(type);
        Object factory = item.getFactory();
        if (factory instanceof Throwable) {
            throw D.e((Throwable) factory);
        }
        return factory;
    }

    public static Object find(String type) {
        String account = RequestContext.get().getAccountId();
        return find(type, account);
    }

    /**
     * Unlike get, this runs against the given account and returns null both for an unknown type
     * and for a factory whose creation failed.
     */
    public static Object find(String type, String account) {
        Item item = findItem(type, account);
        if (item == null) {
            return null;
        }
        Object factory = item.getFactory();
        if (factory instanceof Throwable) {
            return null;
        }
        return factory;
    }

    /**
     * Types without a configured form fall back by kind, and that includes every built-in default.
     * MQ factories use isc_mq_server and others isc_database_link. This branch creates the
     * factory, so a failed creation throws here.
     */
    public static String getForm(String type) {
        Item item = getItem(type);
        String form = item.formId;
        if (form == null) {
            boolean isMQ = get(type) instanceof MessageQueueServerFactory;
            form = isMQ ? "isc_mq_server" : "isc_database_link";
        }
        return form;
    }

    /**
     * Uses findItem so an unknown type yields the placeholder name instead of an error; built-in
     * defaults have a null name.
     */
    public static String getName(String type) {
        Item item = findItem(type);
        return item != null ? item.name : "未注册";
    }

    /**
     * Reloads with throwsError set, so a database failure propagates before the map is replaced
     * and the previously cached map stays in place.
     */
    public static void resetEnvironment() {
        String account = RequestContext.get().getAccountId();
        initFactories(account, true);
    }

    /**
     * Installs a request context for the given tenant and account, then reloads without throwing;
     * that context remains installed after the call returns.
     */
    public static void resetEnvironmentForMQ(String tenant, String account) {
        RequestContext ctx = ContextUtil.createRequestContext(account, tenant);
        RequestContextCreator.restoreForMQ(ctx);
        initFactories(account, false);
    }

    private static Item getItem(String type) {
        Item item = findItem(type);
        if (item != null) {
            return item;
        }
        throw new UnsupportedOperationException("连接类型（" + type + "）未注册！," + "请前往集成管理-连接管理-连接类型的查看页面点击刷新环境按钮刷新。");
    }

    private static Item findItem(String type) {
        String account = RequestContext.get().getAccountId();
        return findItem(type, account);
    }

    /**
     * If the account has no map yet, it is loaded without throwing. After a load failure the
     * account holds only the defaults, and that map stays cached, so later lookups do not retry
     * until a reset.
     */
    private static Item findItem(String type, String account) {
        Map<String, Item> items = factories.get(account);
        if (items == null) {
            initFactories(account, false);
            items = factories.get(account);
        }

        // Returns null for a type absent from both the database rows and the defaults; type keys
        // are case-sensitive.
        Item item = items.get(type);
        return item;
    }

    private static void initFactories(String account, boolean throwsError) {
        RequestContext current = RequestContext.get();
        Map<String, Item> items;
        RequestContext new_rc = null;
        try {
            // When the account differs from the current context, a context for it under the
            // current tenant is installed for the query. The original is restored in finally, even
            // when loading fails.
            if (!current.getAccountId().equals(account)) {
                new_rc = ContextUtil.createRequestContext(account, current.getTenantId());
                RequestContextCreator.restoreForMQ(new_rc);
            }
            items = retrieveFactoryItem(throwsError);
        } finally {
            if (new_rc != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
        // Defaults are merged before the map is stored, so a map published for an account already
        // contains them.
        setDefaultFactories(items);
        factories.put(account, items);
        SessionCache.clearCache();
    }

    private static Map<String, Item> retrieveFactoryItem(boolean throwsError) {
        Map<String, Item> items;
        try {
            items = loadCfgFromDB();
        } catch (Throwable e) {
            if (throwsError) {
                throw e;
            }
            logger.warn("isc-factory-manager-init-failed", e);
            items = new HashMap<String, Item>();
        }
        return items;
    }

    private static void setDefaultFactories(Map<String, Item> items) {
        for (Map.Entry<String, String> i : getDefaultFactories().entrySet()) {
            String type = i.getKey();
            // Database rows take precedence: a default is added only for a type absent from the
            // loaded map, and defaults get a null form and name.
            if (!items.containsKey(type)) {
                Item item = new Item();
                item.type = type;
                item.factoryClass = i.getValue();
                item.formId = null;
                items.put(item.type, item);
            }
        }
    }

    private static Map<String, Item> loadCfgFromDB() {
        List<DataRow> list = loadTypes();
        Map<String, Item> items = new HashMap<String, Item>(list.size());
        for (DataRow i : list) {
            Item item = newItem(i);
            // Rows sharing the same number overwrite earlier ones, so the last row read wins.
            items.put(item.type, item);
        }
        return items;
    }

    private static List<DataRow> loadTypes() {
        // Names come from the zh_CN localisation row; the left join keeps types without one, which
        // then get a null name.
        String sql = "SELECT M.fid as id, M.fnumber as number, L.fname as name, "
                + " M.ffactory_class as factory_class," + "M.fconfig_form as config_form, "
                + "M.flogin_script as login_script," + "M.flogin_script_tag as login_script_tag, "
                + " M.ftest_script as test_script," + "M.ftest_script_tag as test_script_tag, "
                + " M.frefresh_script as refresh_script," + "M.frefresh_script_tag as refresh_script_tag, "
                + " M.finvoke_script as invoke_script," + "M.finvoke_script_tag  as invoke_script_tag, "
                + " M.fscript_extension as script_extension " + "FROM t_iscb_connection_type M "
                + "left join t_iscb_connection_type_l L on L.fid=M.fid and L.flocaleid='zh_CN'";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            return DbUtil.executeList(cn, sql, Collections.emptyList(), Collections.emptyList());
        } finally {
            DbUtil.close(cn, false);
        }

    }

    private static Item newItem(DataRow cfg) {
        Item item = new Item();
        item.type = D.s(cfg.get("number"));
        item.factoryClass = D.s(cfg.get("factory_class"));
        item.formId = D.s(cfg.get("config_form"));
        item.name = D.s(cfg.get("name"));

        setLoginScript(cfg, item);
        setInvokeScript(cfg, item);
        setTestScript(cfg, item);
        setRefreshScript(cfg, item);
        setExtensions(cfg, item);
        return item;
    }

    private static void setExtensions(DataRow i, Item item) {
        item.script_extension = D.s(i.get("script_extension"));
    }

    /**
     * Each script setter prefers the _tag column and falls back to the plain column only when D.s
     * of the tag value is null.
     */
    private static void setTestScript(DataRow i, Item item) {
        item.testScript = D.s(i.get("test_script_tag"));
        if (item.testScript == null) {
            item.testScript = D.s(i.get("test_script"));
        }
    }

    private static void setRefreshScript(DataRow i, Item item) {
        item.refreshScript = D.s(i.get("refresh_script_tag"));
        if (item.refreshScript == null) {
            item.refreshScript = D.s(i.get("refresh_script"));
        }
    }

    private static void setInvokeScript(DataRow i, Item item) {
        item.invokeScript = D.s(i.get("invoke_script_tag"));
        if (item.invokeScript == null) {
            item.invokeScript = D.s(i.get("invoke_script"));
        }
    }

    private static void setLoginScript(DataRow i, Item item) {
        item.loginScript = D.s(i.get("login_script_tag"));
        if (item.loginScript == null) {
            item.loginScript = D.s(i.get("login_script"));
        }
    }

    private static Map<String, String> getDefaultFactories() {
        // Initial capacity 24 for the 18 entries below, 11 connectors and 7 message-queue types.
        Map<String, String> map = new HashMap<String, String>(INIT_FACTORY_SIZE);
        map.put("oracle", OracleConnectionFactory.class.getName());
        map.put("sqlserver", SqlServerConnectionFactory.class.getName());
        map.put("mysql", MySqlConnectionFactory.class.getName());
        map.put("PostgreSQL", PgSqlConnectionFactory.class.getName());
        map.put("self", SelfConnectionFactory.class.getName());
        map.put("eas", EasProxyConnectionFactory.class.getName());
        map.put("db_proxy", DatabaseProxyConnectionFactory.class.getName());
        map.put("k3cloud", K3CloudProxyConnectFactory.class.getName());
        map.put("ierp", IERPConnectionFactory.class.getName());
        map.put("isc_hub", IscHubConnectionFactory.class.getName());
        map.put("DummyConnector", DummyConnectionFactory.class.getName());
        // MQ
        map.put("ExternalKafka", ExternalKafkaFactory.class.getName());
        map.put("ExternalRabbit", ExternalRabbitFactory.class.getName());
        map.put("InternalRabbit", InternalRabbitFactory.class.getName());
        map.put("ExternalRocket", ExternalRocketFactory.class.getName());
        map.put("ExternalMqs", ExternalMqsFactory.class.getName());
        // These two are given only as class-name strings. They are resolved when createFactory
        // runs, and a failure to instantiate is kept as the Item's factory if it surfaces as an
        // Exception.
        map.put("ExternalActive", "kd.isc.activemq.ExternalActiveMqFactory");
        map.put("ExternalMsmq", "kd.isc.msmq.ExternalMsmqFactory");

        return map;
    }

    /**
     * Configuration of one connection type together with its factory, created lazily.
     */
    public static class Item {
        /**
         * 连接类型编码
         */
        private String type;
        private String factoryClass;
        private String formId;
        private String name;
        private String loginScript;
        private String invokeScript;
        private String testScript;
        private String refreshScript;
        private String script_extension;
        /**
         * Holds either the factory instance or the Exception from a failed creation; volatile so a
         * value written by one thread is visible to others.
         */
        private volatile Object factory;

        public Object getFactory() {
            // The volatile field is read once into a local. Concurrent first calls may each run
            // createFactory, and the last write is what remains.
            Object factory = this.factory;
            if (factory == null) {
                createFactory();
                factory = this.factory;
            }
            return factory;
        }

        private void createFactory() {
            try {
                Object factory = (Object) ReflectionUtil.newInstance(factoryClass);
                if (factory instanceof ExtensibleConnectionFactory) {
                    ExtensibleConnectionFactory efactory = (ExtensibleConnectionFactory) factory;
                    // Only extensible factories receive the login, refresh, invoke and test
                    // scripts and the extension; other factories ignore them.
                    efactory.bindScript(loginScript, refreshScript, invokeScript, testScript, script_extension);
                }
                this.factory = factory;
            } catch (Exception e) {
                // The failure is cached, so creation is not retried for this Item until the
                // account's map is reloaded.
                this.factory = e;
            }
        }

        /**
         * Leaves name and all scripts null.
         */
        public Item(String type, String factoryClass, String formId, String script_extension) {
            this.type = type;
            this.factoryClass = factoryClass;
            this.formId = formId;
            this.script_extension = script_extension;
        }

        public Item() {
        }
    }

    /**
     * Keyed by account id; each value maps a connection type number to its Item.
     */
    private static final ReadLockFreeMap<String, Map<String, Item>> factories = new ReadLockFreeMap<String, Map<String, Item>>();
    private static final int INIT_FACTORY_SIZE = 24;
}
