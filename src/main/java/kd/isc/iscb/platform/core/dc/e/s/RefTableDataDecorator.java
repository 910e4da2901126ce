/*
 * Attaches referenced rows to a source record. For each configured reference table, it reads the
 * value of the record's foreign-key field and looks up the row whose primary key matches. It
 * stores that row as a map under the reference key. A null foreign key stores null. A missing row
 * stores a map holding only an $error message.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class RefTableDataDecorator implements SourceDataDecorator {
    @Override
    public void decorate(Map<String, Object> data, DataCopyProvider param) {
        // Each Pair holds the referenced table's schema and the name of the record field carrying
        // the foreign key.
        for (Map.Entry<String, Pair<Schema, String>> entry : param.getSourceRefTables().entrySet()) {
            Map<String, Object> row = null;
            String ref_field = entry.getValue().getValue();
            Object ref = data.get(ref_field);
            // A null foreign key skips the query, so null is stored for this reference.
            if (ref != null) {
                Schema schema = entry.getValue().getKey();
                String sql = generateSelect(entry, param);
                Column pk = schema.getField(schema.getPrimaryKeyName());
                ConnectionWrapper cn = param.getSourceConnection();
                List<Object> params = Collections.singletonList(pk.toSqlParam(ref));
                List<Integer> types = Collections.singletonList(pk.getSqlType());
                ObjectReader<DataRow> reader = cn.executeQuery(sql, params, types);
                row = readRow(reader, ref, schema.getName());
            }
            Object old = data.put(entry.getKey(), row);
            // A key that already held a non-null value is reported as a duplicate name, even
            // though put has already replaced it.
            if (old != null)
                throw new IscBizException("源数据属性名（" + entry.getKey() + "）重复。");
        }
    }

    /**
     * Only the first row is read. The reader is closed in every case, including when reading
     * throws.
     */
    private Map<String, Object> readRow(ObjectReader<DataRow> reader, Object id, String table) {
        try {
            DataRow row = reader.read();
            if (row != null) {
                return row.toMap();
            }
            Map<String, Object> map = new HashMap<>();
            // A dangling reference is recorded in the data rather than thrown, so copying can
            // continue.
            map.put("$error", "脏数据，ID（" + id + "）在表（" + table + "）中不存在！");
            return map;
        } finally {
            reader.close();
        }
    }

    /**
     * Produces SQL such as SELECT a,b FROM "t" WHERE fid=?, binding the table's primary-key
     * column.
     */
    private String generateSelect(Map.Entry<String, Pair<Schema, String>> entry, DataCopyProvider param) {
        Schema table = entry.getValue().getKey();

        Set<String> fields = SQLUtil.getSelectedFields(table, entry.getKey(), param);
        SQLUtil.checkRelations(param, fields, entry.getKey(), "ref_table", "外键");

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(StringUtil.join(fields, ",")).append(" FROM ")
                .append(table.getQuotedName());
        String pk = table.getPrimaryKeyName();
        sql.append(" WHERE ").append(table.getField(pk).getBinding()).append("=?");
        return sql.toString();
    }

}
