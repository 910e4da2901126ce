/*
 * Base connector wrapper that holds a connection factory and a link configuration record and
 * declares query, update, batch, metadata and transaction operations, each of which throws
 * UnsupportedOperationException here. Before such an exception leaves, rewrite appends a remark to
 * its message that names the data source type and the link. It writes the new text into
 * Throwable's detailMessage field by reflection. The static rewrite helpers accept any Throwable
 * together with a wrapper or a configuration. The wrapper also serves as a read-only script
 * Context whose properties come from the configuration.
 */
package kd.isc.iscb.platform.core.connector;

import java.lang.reflect.Field;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.SimpleFC;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;
import kd.isc.iscb.util.script.context.Context;

/**
 * 此类中主要定义了如下接口方法：
 * <pre>
 * public List<Map<String, Object>> getProperties(String table)
 * public Table getTable(String tableName)
 * public Map<String, Index> getIndexInfo(String name)
 * public void classify(Table sample, List<Map<String, Object>> src, List<Column> key, List<Map<String, Object>> empty, List<Map<String, Object>> conflict)
 * public ObjectReader<DataRow> executeQuery(String sql, List<Object> sqlParasValues, List<Integer> types)
 * public long executeCount(String sql, List<Object> sqlParasValues, List<Integer> types)
 * public int executeUpdate(String sql, List<Object> sqlParasValues, List<Integer> types)
 * public int[] executeBatch(String sql, List<List<Object>> params, List<Integer> types)
 * public boolean supportsTransaction()
 * public void commit()
 * public void rollback()
 * public boolean getAutoCommit()
 * public void setAutoCommit(boolean auto)
 * </pre>
 */
public class ConnectionWrapper implements AutoCloseable, Context, ObjectSizeIgnored {
    private ConnectionFactory factory;
    /**
     * May be null: then ensureFluidControl and rewrite do nothing, get is passed null, and
     * toString prints the factory class name instead.
     */
    private DynamicObject cfg;

    public ConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        this.factory = factory;
        this.cfg = cfg;
    }

    public final ConnectionFactory getFactory() {
        return factory;
    }

    public final DynamicObject getConfig() {
        return cfg;
    }

    /**
     * Calls SimpleFC.visit with the link id only when a configuration exists and its max_tps value
     * is positive; a zero or negative max_tps skips the call.
     */
    public final void ensureFluidControl() {
        if (cfg == null) {
            return;
        }
        int maxTPS = D.i(cfg.get("max_tps"));
        if (maxTPS > 0) {
            SimpleFC.visit(cfg.getLong("id"));
        }
    }

    /**
     * Nothing is released at this level, so try-with-resources on a plain wrapper is a no-op.
     */
    @Override
    public void close() {
    }

    /**
     * This and every other operation down to topSQL throws UnsupportedOperationException after its
     * message has been extended with the link remark; a connector type that supports an operation
     * has to override it.
     */
    public boolean supportsTransaction() {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public boolean getAutoCommit() {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public void setAutoCommit(boolean autoCommit) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public void rollback() {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public Pair<ResultSet, Statement> executeQuery2(String sql, List<Object> values, List<Integer> types) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public int executeUpdate(String sql, List<Object> values, List<Integer> types) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public int[] executeBatch(String sql, List<List<Object>> batch, List<Integer> types) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public void commit() {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public long executeCount(String sql, List<Object> values, List<Integer> types) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public List<Map<String, Object>> getProperties(String sql) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public void classify(Table table, List<Map<String, Object>> rows, List<Column> judgeFields,
                         List<Map<String, Object>> for_insert,
                         List<Map<String, Object>> for_update) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public Table getTable(String table_name) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public Map<String, Index> getIndexInfo(String table_name) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public Map<String, Object> getTableInfo(String name) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public char getQuot() {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    public String topSQL(String sql, int topCount) {
        throw rewriteAndReturn(new UnsupportedOperationException());
    }

    /**
     * Prints number(pk) from the configuration, for example ERP01(1001), or the factory's class
     * name when there is no configuration.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (cfg != null) {
            sb.append(cfg.get("number")).append('(').append(cfg.getPkValue()).append(')');
        } else {
            sb.append(factory.getClass().getName());
        }
        return sb.toString();
    }

    /**
     * Writes are refused and contains reports false for every name, while get still resolves
     * properties from the configuration through DynamicObjectContext.
     */
    @Override
    public boolean set(String property, Object value) {
        return false;
    }

    @Override
    public boolean contains(String property) {
        return false;
    }

    @Override
    public Object get(String property) {
        return DynamicObjectContext.get(cfg, property);
    }

    /**
     * Returns the same exception after rewriting, so callers can write throw rewriteAndReturn(...)
     * as one expression.
     */
    protected final RuntimeException rewriteAndReturn(RuntimeException e) {
        rewrite(e);
        return e;
    }

    protected final void rewrite(Throwable e) {
        rewrite(e, this.cfg);
    }

    public static void rewrite(Throwable e, ConnectionWrapper cn) {
        if (cn != null) {
            rewrite(e, cn.getConfig());
        }
    }

    /**
     * Rewrites only when a configuration exists and the composed text differs from the cascade
     * message, so a message that already carries the remark is left alone.
     */
    public static void rewrite(Throwable e, DynamicObject cfg) {
        if (cfg != null) {
            String remark = generateDbLinkRemark(cfg);
            // 由于有的错误信息在次级Message中，所以这里把次级的Message一起获取了
            String message = StringUtil.getCascadeMessage(e);
            String newMsg = compositeNewMessage(message, remark);
            if (!Objects.equals(message, newMsg)) {
                rewrite(e, newMsg);
            }
        }
    }

    /**
     * Inserts remark after the line holding an error-code marker, else before the first blank
     * line, else at the end, followed by \r\n; for example "Timeout" becomes "Timeout" + remark +
     * "\r\n".
     */
    public static String compositeNewMessage(String message, String remark) {
        if (message.contains(remark)) {
            return message;
        }
        // The search for the line end starts at i + 5, inside the six-character marker and past
        // its leading \r\n, so j is the break that closes the error-code line; with no such break
        // the remark goes at the end.
        int i = message.indexOf("\r\n错误码：");
        if (i >= 0) {
            int j = message.indexOf("\r\n", i + 5);
            if (j < 0) {
                return message + remark + "\r\n";
            }
            return message.substring(0, j) + remark + "\r\n" + message.substring(j);
        }
        // Without an error code, the remark is placed before the first blank line, so any text
        // after it stays below the remark.
        i = message.indexOf("\r\n\r\n");
        if (i >= 0) {
            return message.substring(0, i) + remark + "\r\n" + message.substring(i);
        }
        return message + remark + "\r\n";
    }

    /**
     * The remark starts with a blank line and names the data source type by its FactoryManager
     * name and number, then the link; the link number is added in parentheses only when it differs
     * from the name.
     */
    public static String generateDbLinkRemark(DynamicObject cfg) {
        String typeNumber = D.s(cfg.get("database_type"));
        String typeName = FactoryManager.getName(typeNumber);
        String linkName = D.s(cfg.get("name"));
        String linkNumber = D.s(cfg.get("number"));
        StringBuilder remark = new StringBuilder();
        remark.append("\r\n\r\n")
                .append("提示：上述异常由“").append(typeName).append('(').append(typeNumber)
                .append(")”数据源抛出。");
        remark.append("若需要更详细的日志分析报错，请在连接配置“").append(linkName);
        if (!Objects.equals(linkName, linkNumber)) {
            remark.append('(').append(linkNumber).append(')');
        }
        remark.append("”所对应的系统中获取更多日志。");
        return remark.toString();
    }

    /**
     * Reflective handle on Throwable.detailMessage, looked up once and shared by all threads.
     */
    private static volatile Field detailMessage;
    /**
     * Set on the first lookup or write failure; from then on every rewrite is skipped, and
     * exceptions keep their original text.
     */
    private static volatile boolean omitted = false;

    /**
     * Any reflection failure, such as an inaccessible field, is swallowed and turns rewriting off
     * instead of replacing the exception being reported.
     */
    private static void rewrite(Throwable err, String newMsg) {
        if (omitted) {
            return;
        }
        Field f = detailMessage;
        if (f == null) {
            try {
                f = detailMessage = Throwable.class.getDeclaredField("detailMessage");
            } catch (Exception e) {
                omitted = true;
            }
        }
        if (f != null) {
            try {
                detailMessage.setAccessible(true);
                f.set(err, newMsg);
            } catch (Exception e) {
                omitted = true;
            }
        }
    }
}
