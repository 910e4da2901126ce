/*
 * Builds sample JSON for API documents from a requires tree, in which a leaf marks a field and a
 * nested map lists its sub-fields. sample walks that tree against the integration object's
 * property list. For nested fields and enum constants it follows data_schema into other objects of
 * the same data source, and value supplies a placeholder for each data type. toJSONObject returns
 * the nested form, and toJSONObjectParam flattens it into dotted names.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import java.util.Locale;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.dt.D;

/** Sample JSON data of integration objects (isc_metadata_schema) for API documents. */
public class JsonSampleUtil {

	/**
	 * A sample record with the required fields (a tree: 1 = the field, a map = its sub-fields): values by data type,
	 * entries as arrays of one sample row, references with their sub-fields as objects.
	 */
	public static JSONObject parseRequires(long metaSchemaId, Map<String, Object> requires) {
		return sample(MetaDataSchema.get(metaSchemaId), requires);
	}

	/** the sample record of a save-style API */
	public static JSONObject toJSONObject(long metaSchemaId, Map<String, Object> requires) {
		return parseRequires(metaSchemaId, requires);
	}

	/** the sample parameters of a query or execute-style API: the fields flat, sub-fields as "a.b" */
	public static JSONObject toJSONObjectParam(long metaSchemaId, Map<String, Object> requires) {
		JSONObject params = new JSONObject(true);
		flat(null, parseRequires(metaSchemaId, requires), params);
		return params;
	}

	private static void flat(String parent, JSONObject o, JSONObject params) {
		for (Map.Entry<String, Object> e : o.entrySet()) {
			// Nested objects, and the first row of an array of objects, are flattened into dotted
			// names: {entry:[{qty:0}]} gives 'entry.qty': 0. Empty arrays and arrays of plain
			// values are kept as they are.
			String name = parent == null ? e.getKey() : parent + '.' + e.getKey();
			Object v = e.getValue();
			if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject) {
				v = ((JSONArray) v).get(0);
			}
			if (v instanceof JSONObject) {
				flat(name, (JSONObject) v, params);
			} else {
				params.put(name, v);
			}
		}
	}

	/** the integration object of the same data source numbered dataSchema (an entry, enum or reference), or null */
	public static DynamicObject findMetaByDataSchema(DynamicObject meta, String dataSchema) {
		if (meta == null || dataSchema == null) {
			return null;
		}
		// Limits the lookup to the data-source group of meta, so a schema number is resolved
		// within that one source.
		QFilter filter = new QFilter("group", "=", meta.getLong("group_id")).and("number", "=", dataSchema);
		return MetaDataSchema.getOneByFilter(filter);
	}

	@SuppressWarnings("unchecked")
	private static JSONObject sample(DynamicObject meta, Map<String, Object> requires) {
		JSONObject o = new JSONObject(true);
		if (requires == null) {
			return o;
		}
		for (Map.Entry<String, Object> e : requires.entrySet()) {
			// When meta is null or the field is unknown, type and schema stay null. Leaves then
			// become empty strings, and nested maps are sampled without metadata.
			DynamicObject prop = find(meta, e.getKey());
			String type = prop == null ? null : D.s(prop.get("data_type"));
			String schema = prop == null ? null : D.s(prop.get("data_schema"));
			if (e.getValue() instanceof Map) {
				JSONObject sub = sample(findMetaByDataSchema(meta, schema), (Map<String, Object>) e.getValue());
				// Entry-typed sub-fields become an array holding the single sample row; other
				// nested fields, such as references, become one object.
				if (type != null && type.toUpperCase(Locale.ENGLISH).startsWith("ENTRIES")) {
					JSONArray rows = new JSONArray();
					rows.add(sub);
					o.put(e.getKey(), rows);
				} else {
					o.put(e.getKey(), sub);
				}
			} else {
				o.put(e.getKey(), value(meta, type, schema));
			}
		}
		return o;
	}

	private static DynamicObject find(DynamicObject meta, String name) {
		if (meta == null) {
			return null;
		}
		// A linear scan that returns the first property with that name, or null.
		for (DynamicObject p : (DynamicObjectCollection) meta.getDynamicObjectCollection("prop_entryentity")) {
			if (name.equals(p.getString("prop_name"))) {
				return p;
			}
		}
		return null;
	}

	private static Object value(DynamicObject meta, String dataType, String schema) {
		// The checks run in this order, so 'entries…' wins over every other prefix. 'int' also
		// covers 'integer', while 'long', 'bigint' and 'short' must match exactly. A null or
		// unknown type gives an empty string.
		String t = dataType == null ? "" : dataType.toLowerCase(Locale.ENGLISH);
		if (t.startsWith("entries")) {
			JSONArray rows = new JSONArray();
			rows.add(new JSONObject(true));
			return rows;
		}
		if (t.startsWith("enum")) {
			DynamicObject e = findMetaByDataSchema(meta, schema);
			DynamicObjectCollection consts = e == null ? null : e.getDynamicObjectCollection("consts_entryentity");
			// Uses the first constant of the enum object. An enum that cannot be resolved, or has
			// no constants, gives an empty string.
			return consts == null || consts.isEmpty() ? "" : ((DynamicObject) consts.get(0)).getString("const_value");
		}
		if (t.startsWith("bool")) {
			return Boolean.FALSE;
		}
		if (t.startsWith("int") || t.equals("long") || t.equals("bigint") || t.equals("short")) {
			return 0;
		}
		if (t.startsWith("decimal") || t.startsWith("double") || t.startsWith("float") || t.startsWith("number") || t.startsWith("numeric")) {
			return 0.0;
		}
		if (t.equals("date")) {
			return "2020-01-01";
		}
		if (t.startsWith("datetime") || t.startsWith("timestamp")) {
			return "2020-01-01 00:00:00";
		}
		if (t.startsWith("ref") || t.startsWith("basedata") || t.startsWith("multiref")) {
			return "number";
		}
		return "";
	}
}
