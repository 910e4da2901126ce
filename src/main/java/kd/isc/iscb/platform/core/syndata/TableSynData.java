/*
 * Synchronises rows from an external database table into isc_basic_data records. queryData builds
 * one select from the base schema's configured columns, aliasing them oid, number1, name and
 * optionally c1 to c3. It returns the row count with a reader over the rows. The map keys that
 * getOid, updateBaseData and insertBaseData read are exactly those aliases, and each update or
 * insert saves its record at once.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class TableSynData extends AbstractSynData {
	private static final String NAME = "name";
	private static final String CUS_FIELD_3 = "cus_field3";
	private static final String CUS_FIELD_2 = "cus_field2";
	private static final String CUS_FIELD_1 = "cus_field1";

	public TableSynData(DynamicObject baseSchema) {
		super(baseSchema);
	}

	public TableSynData(DynamicObject baseSchema, boolean isLog) {
		super(baseSchema, isLog);
	}

	@Override
	public String getOid(Map<String, Object> item) {
		return D.s(item.get("oid"));

	}

	@Override
	public void updateBaseData(DynamicObject baseData, Map<String, Object> item) {
		baseData.set("number", D.s(item.get("number1")));
		baseData.set(NAME, D.s(item.get(NAME)));
		baseData.set(CUS_FIELD_1, D.s(item.get("c1")));
		baseData.set(CUS_FIELD_2, D.s(item.get("c2")));
		baseData.set(CUS_FIELD_3, D.s(item.get("c3")));
		// Each call saves this one record immediately, so a run costs one save per row.
		SaveServiceHelper.save(new DynamicObject[] { baseData });
	}

	@Override
	public void insertBaseData(long baseSchemaId, long dataSchemaId, Map<String, Object> item) {
		DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject("isc_basic_data");
		baseData.set("oid", D.s(item.get("oid")));
		baseData.set("number", D.s(item.get("number1")));
		baseData.set(NAME, D.s(item.get(NAME)));
		baseData.set(CUS_FIELD_1, D.s(item.get("c1")));
		baseData.set(CUS_FIELD_2, D.s(item.get("c2")));
		baseData.set(CUS_FIELD_3, D.s(item.get("c3")));
		// A new record is tied to both the base schema and the data schema it came from, and
		// starts with enable 1 and status C.
		baseData.set("baseschema", baseSchemaId);
		baseData.set("dataschema", dataSchemaId);
		baseData.set("enable", "1");
		baseData.set("status", "C");
		SaveServiceHelper.save(new DynamicObject[] { baseData });
	}

	@Override
	public DataResp<? extends Map<String, Object>> queryData(ConnectionWrapper connectionWrapper, DynamicObject dataSchema) {
		Table table = connectionWrapper.getTable(dataSchema.getString("table_name"));
		String selectSql = generateSelectSql(table, baseSchema);
		// The count uses the same select text as the reader and is taken before any rows are read.
		long total = connectionWrapper.executeCount(selectSql, new ArrayList<>(), new ArrayList<>());
		ObjectReader<DataRow> r = connectionWrapper.executeQuery(selectSql, new ArrayList<>(), new ArrayList<>());
		return new DataResp<>(total, r);
	}

	@Override
	public long queryCount(ConnectionWrapper connectionWrapper, DynamicObject dataSchema) {
		Table table = connectionWrapper.getTable(dataSchema.getString("table_name"));
		// Unlike queryData, this counts the whole table and needs no primary key or configured
		// columns.
		String selectSql = "SELECT COUNT(*) FROM "+table.getQuotedName();
		long total = connectionWrapper.executeCount(selectSql, new ArrayList<>(), new ArrayList<>());
		return total;
	}

	private String generateSelectSql(Table table, DynamicObject baseSchema) {
		Column pk = table.getPrimaryKey();
		// The single-column primary key supplies the oid that identifies each synced record, so a
		// table without one is rejected.
		if (pk == null) {
			throw new IscBizException(table.getName() + "没有单字段主键，不能作为参照数据。");
		}
		Column number = table.getField(baseSchema.getString("number_field"));
		Column name = table.getField(baseSchema.getString("name_field"));
		// Each optional column is looked up only when the base schema names it, and an unnamed one
		// leaves its alias out of the select.
		String tmp = D.s(baseSchema.get(CUS_FIELD_1));
		String tmp2 = D.s(baseSchema.get(CUS_FIELD_2));
		String tmp3 = D.s(baseSchema.get(CUS_FIELD_3));
		Column c1 = tmp != null ? table.getField(tmp) : null;
		Column c2 = tmp2 != null ? table.getField(tmp2) : null;
		Column c3 = tmp3 != null ? table.getField(tmp3) : null;

		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		// Example: with key id, number field code, name field title and cus_field1 set to dept,
		// this builds select id oid,code number1,title name,dept c1 from the quoted table, each
		// column written through getBinding.
		sb.append(pk.getBinding()).append(" oid,").append(number.getBinding()).append(" number1,").append(name.getBinding()).append(" name");
		if (c1 != null) {
			sb.append(',').append(c1.getBinding()).append(" c1");
		}
		if (c2 != null) {
			sb.append(',').append(c2.getBinding()).append(" c2");
		}
		if (c3 != null) {
			sb.append(',').append(c3.getBinding()).append(" c3");
		}
		sb.append(" from ").append(table.getQuotedName());
		return sb.toString();
	}
}
