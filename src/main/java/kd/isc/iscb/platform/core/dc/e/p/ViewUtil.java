/*
 * Builds metadata for integration objects defined by a view SQL instead of a table. getViewInfo
 * and getSchema both read that SQL through getSQL. getViewInfo names the view and asks the
 * connection for its columns. getProperties runs a query, turns its result-set metadata into
 * property maps and marks columns with conventional id names as primary keys. getSchema builds
 * columns from the object's configured property entries instead.
 */
package kd.isc.iscb.platform.core.dc.e.p;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.jdbc.AbstractConnectionFactory;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.GeneralSchema;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class ViewUtil {

    private static final String FULL_NAME = "full_name";

    public static Map<String, Object> getViewInfo(ConnectionWrapper cn, DynamicObject meta) {
        String sql = getSQL(meta);
        Map<String, Object> view_info = new HashMap<>();
        view_info.put(FULL_NAME, meta.get(FULL_NAME));
        // The name is derived from Hash.mur32 of the cleaned SQL, so it follows the SQL text, not
        // the object's title.
        view_info.put("name", "V_" + Hash.mur32(sql));
        view_info.put("type", "VIEW");
        Object title = meta.getString("name");
        if (title == null)
            title = meta.get(FULL_NAME);
        view_info.put("title", title);
        view_info.put("table_name", null);
        List<Map<String, Object>> properties = cn.getProperties(sql);
        view_info.put("properties", properties);
        return view_info;
    }

    /**
     * Names are matched exactly and case-sensitively, so ID or FID is not marked. Several matching
     * columns can all be marked, and the maps are changed in place.
     */
    private static void checkPrimaryKey(List<Map<String, Object>> properties) {
        for (Map<String, Object> field : properties) {
            Object name = field.get("name");
            if ("id".equals(name)
                    || "fid".equals(name)
                    || "_id".equals(name)) {
                field.put("is_primary_key", Boolean.TRUE);
            }
        }
    }

    public static List<Map<String, Object>> getProperties(Connection cn, String topSql) {
        Statement smt = null;
        ResultSet rs = null;
        List<Map<String, Object>> properties;
        try {
            smt = cn.createStatement();
            rs = smt.executeQuery(topSql);
            GeneralSchema schema = new GeneralSchema(rs.getMetaData());
            properties = AbstractConnectionFactory.getProperties(schema);
        } catch (SQLException e) {
            throw DatabaseError.SQL_QUERY_FAILURE.wrap(e);
        } finally {
            DbUtil.close(smt, rs);
        }
        checkPrimaryKey(properties);
        return properties;
    }

    public static String getSQL(DynamicObject meta) {
        // view_sql_tag takes precedence over view_sql, and the object is rejected when both are
        // null.
        String sql = D.s(meta.get("view_sql_tag"));
        if (sql == null)
            sql = D.s(meta.get("view_sql"));
        if (sql == null)
            throw new IscBizException("集成对象（" + meta.get(FULL_NAME) + "）没有设置视图SQL。");
        // Only one trailing semicolon is removed, e.g. 'select 1;;' becomes 'select 1;', and a
        // semicolon followed by spaces is kept.
        if (sql.endsWith(";"))
            sql = sql.substring(0, sql.length() - 1);
        return sql;
    }

    public static Schema getSchema(DynamicObject meta, ConnectionWrapper cn) {
        List<Column> fields = new ArrayList<>();
        String pk = null;
        for (DynamicObject prop : meta.getDynamicObjectCollection("prop_entryentity")) {
            String name = D.s(prop.get("prop_name"));
            if (D.x(prop.get("is_primary_key"))) {
                // The first marked key keeps its name, but any further marked key sets pk to an
                // empty string. For example, keys a then b give pk "a", then "".
                pk = pk == null ? name : "";
            }
            Map<String, Object> data = new HashMap<>();
            data.put("COLUMN_NAME", name);
            data.put("IS_NULLABLE", !D.x(prop.get("required")));
            String data_type = D.s(prop.get("data_type"));
            // A length suffix is stripped before the SQL type lookup, e.g. varchar(50) becomes
            // varchar.
            int index = data_type.indexOf('(');
            if (index > 0)
                data_type = data_type.substring(0, index);
            data.put("DATA_TYPE", DataTypeUtil.getSqlType(data_type));
            data.put("COLUMN_SIZE", -1);
            data.put("DECIMAL_DIGITS", -1);
            data.put("TYPE_NAME", data_type);
            fields.add(new Column(data, fields.size(), cn.getQuot()));
        }
        String sql = getSQL(meta);
        // The view SQL is passed wrapped as a derived table, e.g. 'select a from t' becomes '
        // (select a from t) ISC_VIEW '.
        return new GeneralSchema(fields, pk, " (" + sql + ") ISC_VIEW ");
    }
}
