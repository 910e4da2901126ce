/*
 * Connects to PostgreSQL and presents every table as an ENTITY rather than a TABLE or VIEW.
 * getMetaList relabels the base listing, hasMetaData accepts only ENTITY, and getEntityInfo
 * reshapes the table info to match. Reads go through PostgreUtil.get. Single writes go through
 * TableUtil.doAction and batch writes through PostgreUtil, each after ensureFluidControl applies
 * rate limiting on the connection. A batch write first splits the records into inserts and updates
 * by the judge fields, then runs the chosen action over both lists.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.postgresql.PostgreUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.db.type.PostgreSqlDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;

import org.postgresql.ds.PGSimpleDataSource;

public final class PgSqlConnectionFactory extends AbstractConnectionFactory {

    @Override
    protected DataSource createDataSource(String url, String user, String password) throws SQLException {
        PGSimpleDataSource ods = new PGSimpleDataSource();
        ods.setUrl(url);
        ods.setUser(user);
        ods.setPassword(password);
        ods.setLoginTimeout(30);
        return ods;
    }

    @Override
    protected String getURL(DynamicObject cfg) {
        String server = cfg.getString("server_ip");
        int port = cfg.getInt("server_port");
        String database = cfg.getString("sql_database");
        String url = "jdbc:postgresql://" + server + ":" + port + "/" + database;
        // Unlike the MySQL factory, no time zone is appended; the charset is added unencoded as
        // the only query parameter.
        String charset = D.s(cfg.getString("charset"));
        if (charset != null) {
            url += "?characterEncoding=" + charset;
        }
        return url;
    }

    @Override
    public char getQuot() {
        return '"';
    }

    /**
     * 获实例名
     */
    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        Map<String, MetaType> metaList = super.getMetaList(cn);
        // Entry.setValue rewrites the map returned by the base class in place, so that map must be
        // mutable.
        for (Map.Entry<String, MetaType> entry : metaList.entrySet()) {
            entry.setValue(MetaType.ENTITY);
        }
        return metaList;
    }

    //获取连接测试sql
    @Override
    protected String getTestSQL() {
        return "select 1";
    }

    //top sql
    @Override
    public String topSQL(JdbcConnectionWrapper cn, String sql, int topN) {
        if (!sql.startsWith("select") && !sql.startsWith("SELECT")) {
            throw new IllegalArgumentException(sql);
        }
        // topN 10 yields SELECT * FROM (sql)X LIMIT 10 OFFSET 0. The prefix check is
        // case-sensitive and rejects leading whitespace.
        return "SELECT * FROM (" + sql + ")X LIMIT " + topN + " OFFSET 0";
    }

    @Override
    public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
        // This matches getMetaList, which labels every listed item ENTITY, so TABLE and VIEW
        // requests report no metadata.
        return MetaType.valueOf(type) == MetaType.ENTITY;
    }

    /**
     * 根据表名获取实例信息
     */
    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper connectionWrapper, String table_name) {
        //实例
        JdbcConnectionWrapper cn = (JdbcConnectionWrapper) connectionWrapper;
        // Starts from the base table info and overwrites the identifying keys. full_name keeps the
        // table name, title is its upper-case form and name is its Hash.mur32 hash. The returned
        // singleton list cannot be extended by callers.
        Map<String, Object> map = super.getTableInfo(cn, table_name);
        map.put("type", MetaType.ENTITY.name());
        map.put("full_name", table_name);
        map.put("title", table_name.toUpperCase());
        map.put("name", Hash.mur32(table_name));
        return Collections.singletonList(map);
    }

    //取数
    @Override
    public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filterList, List<Map<String, String>> sortList) {
        // An empty requires map is rejected before rate limiting is applied or any SQL runs.
        if (CollectionUtils.isEmpty(requires)) {
            throw new KDBizException("查询字段为空");
        }
        cn.ensureFluidControl();
        return PostgreUtil.get(cn, entity, requires, filterList, sortList);
    }


    //取回执
    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String,
            List<String>> judgeFields, List<String> actions, String proxy_user) {
        //限流
        cn.ensureFluidControl();
        try {
            JdbcConnectionWrapper jc = (JdbcConnectionWrapper) cn;
            // An empty map is passed as the fourth argument. Any failure is rethrown as a
            // KDBizException that carries the original message.
            return TableUtil.doAction(jc, data, cn.getTable(entity), Collections.emptyMap(), judgeFields, actions);
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }

    //取回执
    @Override
    public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, final String action, String proxy_user) {
        //限流
        cn.ensureFluidControl();
        //插入
        //更新
        List<Map<String, Object>> for_insert = new ArrayList<>();
        List<Map<String, Object>> for_update = new ArrayList<>();
        Table table = cn.getTable(entity);


        // Judge fields are read only under the '$' key. A single field goes to handleOneKey and
        // several go to handleMultiKey; both fill for_insert and for_update from batch.
        List<String> judgeFieldList = judgeFields.get("$");


        if (judgeFieldList.size() == 1) {
            PostgreUtil.handleOneKey(cn, table, judgeFieldList.get(0), for_insert, for_update, batch);
        } else {
            PostgreUtil.handleMultiKey(cn, table, judgeFieldList, for_insert, for_update, batch);
        }

        // The action then runs over the two partitioned lists, producing the Response list for the
        // whole batch.
        return PostgreUtil.doBatchAction(cn, table, action, for_insert, for_update, entity, judgeFieldList);
    }

    @Override
    public boolean supportsBizBatchAction(ConnectionWrapper cn) {
        // Returning true tells callers that doBatchBizAction may be used for this connector.
        return true;
    }

    @Override
    public DbType getDatabaseType() {
        return new PostgreSqlDbType();
    }

}
