/*
 * Base JDBC connector factory that turns a connector config into a pooled, wrapped connection and
 * answers metadata and row-writing requests over it. create asks the subclass for a URL and gets a
 * pool from a static cache shared by every factory instance. The cache is keyed by URL, user and
 * password, and each new pool is also handed to ScheduleManager for idle cleanup. Table, column,
 * index and table-list lookups read DatabaseMetaData or Table, and most entry points call
 * ensureFluidControl on the connection first. Entity, enum, query, business-action, event and
 * service operations throw UnsupportedOperationException unless a subclass overrides them, and
 * subclasses must supply getTestSQL, getURL and a createDataSource.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.connector.JdbcConnectionFactory;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.CallbackHandler;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.connector.server.TargetDataHandler;
import kd.isc.iscb.util.connector.server.e.GetIndexInfo;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.ReflectionUtil;

public abstract class AbstractConnectionFactory implements JdbcConnectionFactory {

    @Override
    public JdbcConnectionWrapper create(DynamicObject cfg) {
        // getURL throws in this class, so create fails unless the subclass overrides it.
        String url = getURL(cfg);
        String user = cfg.getString("user");
        String password = cfg.getString("password");
        try {
            JDBCConnectionPool connectionProvider = getConnectionPool(url, user, password, cfg);
            // Each call borrows a connection from the shared pool; the wrapper keeps this factory
            // and the config with it.
            return new JdbcConnectionWrapper(connectionProvider.getConnection(), this, cfg);
        } catch (SQLException e) {
            String name = cfg.getString("name");
            String number = cfg.getString("number");
            // Any SQLException from building the pool or getting a connection is rethrown as a
            // connection failure that carries the connector's name, number and the driver message.
            throw ConnectorError.CONNECTION_FAILURE.create(e, new String[]{name, number, e.getMessage()});
        }
    }

    /**
     * Locking the static map makes sure only one pool is built per key, even when creates for the
     * same key run at the same time. The data source is also created inside this lock.
     */
    private JDBCConnectionPool getConnectionPool(String url, String user, String password, DynamicObject cfg) throws SQLException {
        synchronized (connProviders) {
            // Because the password is part of the key, changing any credential or the URL maps to
            // a different key and builds a separate pool.
            String key = getCacheKey(url, user, password, cfg);
            JDBCConnectionPool connectionProvider = connProviders.get(key);
            if (connectionProvider == null) {
                DataSource ds = createDataSource(url, user, password, cfg);
                connectionProvider = new JDBCConnectionPool(key, ds, getTestSQL());
                // The new pool's cleanup task is first submitted with a delay of 10 * 60. After
                // that, the pool's run method resubmits itself.
                ScheduleManager.submit(connectionProvider, 10 * 60);
                connProviders.put(key, connectionProvider);
            }
            return connectionProvider;
        }
    }

    /**
     * Statement that the pool runs on an idle connection before reusing it; if it throws, the
     * connection is closed and dropped.
     */
    protected abstract String getTestSQL();


    @Override
    public Table getTable(JdbcConnectionWrapper cn, String table_name) {
        cn.ensureFluidControl();
        return new Table(cn, table_name, getQuot());
    }

    @Override
    public Map<String, Index> getIndexInfo(JdbcConnectionWrapper cn, String table_name) {
        cn.ensureFluidControl();
        // GetIndexInfo returns a map keyed by index; each value is cast unchecked to a map and
        // wrapped in an Index.
        Map<String, Object> indices = GetIndexInfo.get(cn, table_name);
        Map<String, Index> data = new HashMap<>(indices.size());
        for (Map.Entry<String, Object> entry : indices.entrySet())
            data.put(entry.getKey(), new Index((Map<String, Object>) entry.getValue()));
        return data;
    }

    @Override
    public Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String table_name) {
        cn.ensureFluidControl();
        Table table = getTable(cn, table_name);
        Map<String, Object> meta = new HashMap<>();
        // Names come in three forms. For "Order_Head", full_name is "order_head", name and title
        // are "ORDER_HEAD", and table_name keeps "Order_Head".
        meta.put("full_name", table_name.toLowerCase());
        meta.put("name", table_name.toUpperCase());
        meta.put("type", "TABLE");
        meta.put("title", table_name.toUpperCase());
        meta.put("table_name", table_name);
        meta.put("remark", table.getRemark());
        meta.put("properties", getProperties(table));
        return meta;
    }

    /**
     * Builds one map per column, sorts the maps by label, then numbers them. Because numbering
     * follows sorting, index shows the sorted position: with labels "b" then "a", "a" gets index 1
     * and "b" gets index 2.
     */
    public static List<Map<String, Object>> getProperties(Schema table) {
        List<Map<String, Object>> list = columnsToList(table);
        sortProperties(list);
        setIndex(list);
        return list;
    }

    private static List<Map<String, Object>> columnsToList(Schema table) {
        int fieldCount = table.getFieldCount();
        List<Map<String, Object>> list = new ArrayList<>(fieldCount);
        for (int i = 0; i < fieldCount; i++) {
            Column c = table.getField(i);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", c.getName());
            // The label is the column's real name, and it is the key that sortProperties orders
            // by.
            item.put(FIELD_LABEL, c.getRealName());
            item.put("data_type", c.getDataType().toString());
            item.put("is_primary_key", c.isPrimaryKey());
            item.put("is_nullable", c.isNullable());
            item.put("remark", c.getRemark());
            list.add(item);
        }
        return list;
    }

    private static void setIndex(List<Map<String, Object>> list) {
        int index = 0;
        for (Map<String, Object> item : list) {
            // Incrementing before put makes the numbering start at 1, not 0.
            index++;
            item.put("index", index);
        }
    }

    private static void sortProperties(List<Map<String, Object>> list) {
        list.sort((left, right) -> {
            String ta = (String) left.get(FIELD_LABEL);
            String tb = (String) right.get(FIELD_LABEL);
            // The comparison uses the Locale.CHINA collator, not String.compareTo, so the order
            // follows that locale's collation rules.
            return STRING_COMPARATOR.compare(ta, tb);
        });
    }

    @Override
    public char getQuot() {
        // The double quote is the identifier quote handed to each Table built by getTable.
        return '"';
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        cn.ensureFluidControl();
        ResultSet rs = null;
        try {
            JdbcConnectionWrapper jc = (JdbcConnectionWrapper) cn;
            DatabaseMetaData meta = jc.getMetaData();
            String catalog = meta.getConnection().getCatalog();
            String schema = Table.getSchema(meta);
            // Tables and views are both listed, but every entry is stored as MetaType.TABLE. A
            // repeated name overwrites the earlier entry.
            rs = meta.getTables(catalog, schema, "%", new String[]{"TABLE", "VIEW"});
            // The fetch size is only used as the map's starting capacity.
            Map<String, MetaType> tables = new HashMap<>(rs.getFetchSize());
            while (rs.next()) {
                String name = rs.getString("TABLE_NAME");
                tables.put(name, MetaType.TABLE);
            }
            return tables;
        } catch (SQLException e) {
            throw DatabaseError.META_QUERY_FAILURE.wrap(e);
        } finally {
            // The result set is closed on both success and failure; the connection itself stays
            // open.
            DbUtil.close(rs);
        }
    }

    @Override
    public boolean supportsTransaction() {
        return true;
    }

    /**
     * The body is empty, so test never throws.
     */
    @Override
    public void test(ConnectionWrapper cn) {
    }

    @Override
    public void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
        cn.ensureFluidControl();
        Util.classify(cn, table, rows, judgeFields, for_insert, for_update);
    }

    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException(this.getClass().getName());
    }

    @Override
    public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
        throw new UnsupportedOperationException(this.getClass().getName());
    }

    @Override
    public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        throw new UnsupportedOperationException(this.getClass().getName());
    }

    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
        throw new UnsupportedOperationException(this.getClass().getName());
    }

    @Override
    public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
        cn.ensureFluidControl();
        JdbcConnectionWrapper jc = (JdbcConnectionWrapper) cn;
        return TableUtil.doAction(jc, data, mainTable, entryTables, judgeFields, actions);
    }

    @Override
    public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
        cn.ensureFluidControl();
        // A new handler is created by reflection from the class name on every call. The class must
        // implement TargetDataHandler, or the cast throws.
        TargetDataHandler h = (TargetDataHandler) ReflectionUtil.newInstance(targetDataHandler);
        return h.exec(new JdbcContext((JdbcConnectionWrapper) cn), data, judgeFields, proxy_user);
    }

    @Override
    public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
        throw new UnsupportedOperationException(this.getClass().getName());
    }

    @Override
    public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        throw new UnsupportedOperationException(this.getClass().getName());
    }

    protected DataSource createDataSource(String url, String user, String password, DynamicObject cfg) throws SQLException {
        // By default cfg is ignored and the three-argument version is called; that version throws
        // unless overridden, so subclasses override one of the two.
        return createDataSource(url, user, password);
    }

    protected DataSource createDataSource(String url, String user, String password) throws SQLException {
        throw new UnsupportedOperationException(this.getClass().getName());
    }

    protected String getURL(DynamicObject cfg) {
        throw new UnsupportedOperationException(this.getClass().getName());
    }

    protected String getCacheKey(String url, String user, String password, DynamicObject cfg) {
        // With url U, user "sa" and password "p", the key is "U;sa;p".
        return url + ";" + user + ";" + password;
    }

    @Override
    public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
        throw new UnsupportedOperationException(this.getClass().getName());
    }

    @Override
    public void invokeCallbackHandler(ConnectionWrapper cn, String callbackHandler, Map<String, Object> response) {
        cn.ensureFluidControl();
        CallbackHandler h = (CallbackHandler) ReflectionUtil.newInstance(callbackHandler);
        h.handle(new JdbcContext((JdbcConnectionWrapper) cn), response);
    }

    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        // The result depends only on the type string: "table" or "TABLE" gives true. The metadata
        // name and the connection are ignored.
        return MetaType.TABLE.name().equalsIgnoreCase(type);
    }

    @Override
    public List<String> getTables(ConnectionWrapper cn) {
        cn.ensureFluidControl();
        ResultSet rs = null;
        try {
            JdbcConnectionWrapper jc = (JdbcConnectionWrapper) cn;
            DatabaseMetaData meta = jc.getMetaData();
            String catalog = meta.getConnection().getCatalog();
            String schema = Table.getSchema(meta);
            // Unlike getMetaList, only TABLE is requested here, so views are left out.
            rs = meta.getTables(catalog, schema, "%", new String[]{"TABLE"});
            List<String> tables = new ArrayList<>(128);
            while (rs.next())
                tables.add(rs.getString("TABLE_NAME"));
            return tables;
        } catch (SQLException e) {
            throw DatabaseError.META_QUERY_FAILURE.wrap(e);
        } finally {
            DbUtil.close(rs);
        }
    }

    /**
     * Only the cache entries are removed; creates after this build and schedule new pools.
     */
    protected static void clearProviders() {
        connProviders.clear();
    }

    private static final String FIELD_LABEL = "label";

    /**
     * Shared by all subclasses and all instances, keyed by getCacheKey. Every read and write in
     * getConnectionPool holds this map's lock.
     */
    private static Map<String, JDBCConnectionPool> connProviders = new HashMap<>(16);
    private static final Collator STRING_COMPARATOR = Collator.getInstance(Locale.CHINA);
}
