/*
 * Attaches child (entry) table rows to a source record. For each configured entry table, it
 * selects the rows whose master-link column equals the record's primary-key value. It then stores
 * that list in the record map under the entry table's key. Only sources with a single-field
 * primary key are supported.
 */
package kd.isc.iscb.platform.core.dc.e.s;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;

public class EntryTableDataDecorator implements SourceDataDecorator {
    @Override
    public void decorate(Map<String, Object> data, DataCopyProvider param) {
        String pk = param.getSourcePrimaryKey();
        // A null key name means the source has no single-field primary key.
        if (pk == null) {
            throw new IscBizException("“" + param.getSourceSchema().get("name")
                    + "（" + param.getSourceSchema().get("number") + "）”源对象没有单字段主键，不支持分录表取数特性。");
        }
        Object id = data.get(pk);
        if (id == null) {
            throw new IscBizException("“" + param.getSourceSchema().get("name")
                    + "（" + param.getSourceSchema().get("number")
                    + "）”源数据没有提供主键字段值，请选择源对象的主键字段“" + pk + "”。");
        }
        // In each Triple, A is the entry table schema, B is its field linking to the master
        // record, and C is an optional ORDER BY clause.
        for (Map.Entry<String, Triple<Schema, String, String>> entry : param.getSourceEntryTables().entrySet()) {
            Triple<Schema, String, String> info = entry.getValue();

            Column master_field = info.getA().getField(info.getB());
            // The key value is converted to fit the link column, and that column's SQL type is
            // passed with it as the single bind parameter.
            Object master = master_field.toSqlParam(id);

            String sql = generateSelect(entry, param);
            ObjectReader<DataRow> reader =
                    param.getSourceConnection().executeQuery(
                            sql,
                            Collections.singletonList(master),
                            Collections.singletonList(master_field.getSqlType()));

            List<?> entries = DbUtil.toList(reader, info.getA().getPrimaryKeyName());
            // A key that already held a non-null value is reported as a duplicate attribute name.
            // A key holding null is silently replaced.
            Object old = data.put(entry.getKey(), entries);
            if (old != null)
                throw new IscBizException("源数据属性名（" + entry.getKey() + "）重复。");
        }
    }

    /**
     * Produces SQL such as SELECT a,b FROM "t" WHERE fmaster=? ORDER BY fseq, with the ORDER BY
     * text copied verbatim from C.
     */
    private String generateSelect(Map.Entry<String, Triple<Schema, String, String>> entry, DataCopyProvider param) {
        Triple<Schema, String, String> info = entry.getValue();
        Schema table = info.getA();
        Set<String> fieldSet = SQLUtil.getSelectedFields(table, entry.getKey(), param);

        SQLUtil.checkRelations(param, fieldSet, entry.getKey(), "entry_table", "分录");

        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append(StringUtil.join(fieldSet, ",")).append(" FROM ")
                .append(table.getQuotedName());
        String master = table.getField(info.getB()).getBinding();
        sql.append(" WHERE ").append(master).append("=?");

        if (info.getC() != null)
            sql.append(" ORDER BY ").append(info.getC());
        return sql.toString();
    }

}
