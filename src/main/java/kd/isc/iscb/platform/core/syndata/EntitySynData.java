/*
 * Reads reference data through a connector and saves it as isc_basic_data records. queryData maps
 * the primary key to oid and each base-schema field that is configured to a fixed target key. It
 * queries all rows with just those fields and returns them as an in-memory list. insertBaseData
 * creates an enabled record with status C and delegates to updateBaseData, which copies the target
 * keys and saves; queryCount runs the full query and counts the rows.
 */
package kd.isc.iscb.platform.core.syndata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 实体 (ENTITY) 类型的参照数据: 通过连接器查询实体的主键, 编码, 名称及自定义字段.
 */
public class EntitySynData extends AbstractSynData {
	/**
	 * FIELDS and TARGETS are parallel: FIELDS[i] is the base-schema column holding the source
	 * field, and TARGETS[i] is the row key and isc_basic_data property it fills.
	 */
	private static final String[] FIELDS = { "number_field", "name_field", "cus_field1", "cus_field2", "cus_field3" };
	private static final String[] TARGETS = { "number", "name", "cus_field1", "cus_field2", "cus_field3" };

	public EntitySynData(DynamicObject baseSchema) {
		super(baseSchema);
	}

	public EntitySynData(DynamicObject baseSchema, boolean isLog) {
		super(baseSchema, isLog);
	}

	@Override
	public String getOid(Map<String, Object> row) {
		return D.s(row.get("oid"));
	}

	@Override
	public void insertBaseData(long baseSchemaId, long dataSchemaId, Map<String, Object> row) {
		DynamicObject baseData = BusinessDataServiceHelper.newDynamicObject("isc_basic_data");
		baseData.set("oid", getOid(row));
		baseData.set("baseschema", baseSchemaId);
		baseData.set("dataschema", dataSchemaId);
		baseData.set(ENABLE_STR, "1");
		baseData.set(STATUS_STR, "C");
		updateBaseData(baseData, row);
	}

	@Override
	public void updateBaseData(DynamicObject basicData, Map<String, Object> row) {
		for (String field : TARGETS) {
			basicData.set(field, D.s(row.get(field)));
		}
		SaveServiceHelper.save(new DynamicObject[] { basicData });
	}

	/**
	 * 读取全部数据, 行的键为 oid, number, name, cus_field1..3
	 */
	@Override
	public DataResp<? extends Map<String, Object>> queryData(ConnectionWrapper cn, DynamicObject dataSchema) {
		String pk = getPrimaryKey(dataSchema);
		// The map keeps insertion order, with oid first; fields not configured in the base schema
		// get no key at all.
		Map<String, String> fields = new LinkedHashMap<String, String>();
		fields.put("oid", pk);
		for (int i = 0; i < FIELDS.length; i++) {
			String f = D.s(baseSchema.get(FIELDS[i]));
			if (f != null) {
				fields.put(TARGETS[i], f);
			}
		}
		Map<String, Object> requires = new HashMap<String, Object>();
		for (String f : fields.values()) {
			// All paths are merged into one requires tree; for example, number field a.b and name
			// field a.c give {a:{b:1,c:1}}.
			addRequire(requires, f.split("\\."), 0);
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		ObjectReader<Map<String, Object>> reader = ConnectionManager.query(cn, dataSchema.getString("full_name"),
				requires, Collections.<Map<String, Object>>emptyList(), Collections.<Map<String, String>>emptyList());
		try {
			// Every row is read into memory before returning, so the response count equals the
			// number of rows read.
			for (Map<String, Object> item = reader.read(); item != null; item = reader.read()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (Map.Entry<String, String> e : fields.entrySet()) {
					row.put(e.getKey(), getValue(item, e.getValue()));
				}
				rows.add(row);
			}
		} finally {
			reader.close();
		}
		return new DataResp<Map<String, Object>>(rows.size(), new ListAsReader<Map<String, Object>>(rows));
	}

	@Override
	public long queryCount(ConnectionWrapper cn, DynamicObject dataSchema) {
		// Counting runs the full query and builds every row.
		return queryData(cn, dataSchema).getCount();
	}

	private static String getPrimaryKey(DynamicObject dataSchema) {
		for (DynamicObject p : dataSchema.getDynamicObjectCollection("prop_entryentity")) {
			if (p.getBoolean("is_primary_key")) {
				return p.getString("prop_name");
			}
		}
		// Falls back to id when no property is flagged as primary key.
		return "id";
	}

	@SuppressWarnings("unchecked")
	private static void addRequire(Map<String, Object> requires, String[] path, int i) {
		if (i == path.length - 1) {
			// A leaf never overwrites a map already there, while a deeper path replaces a leaf of
			// the same name with a map, so a and a.b together give {a:{b:1}} in either order.
			requires.putIfAbsent(path[i], 1);
		} else {
			Object child = requires.get(path[i]);
			if (!(child instanceof Map)) {
				child = new HashMap<String, Object>();
				requires.put(path[i], child);
			}
			addRequire((Map<String, Object>) child, path, i + 1);
		}
	}

	/**
	 * 字段值, 字段可以是引用路径 (a.b); 多语言值取中文
	 */
	private static Object getValue(Map<String, Object> item, String field) {
		Object value = item;
		// A key that literally contains the dotted text is tried before walking the path.
		if (item.containsKey(field)) {
			value = item.get(field);
		} else {
			for (String p : field.split("\\.")) {
				value = value instanceof Map ? ((Map<?, ?>) value).get(p) : null;
			}
		}
		if (value instanceof Map) {
			Map<?, ?> locale = (Map<?, ?>) value;
			// A locale map yields its zh_CN entry; without one it yields its first value, and an
			// empty map yields null.
			value = locale.containsKey("zh_CN") || locale.isEmpty() ? locale.get("zh_CN") : locale.values().iterator().next();
		}
		return value;
	}
}
