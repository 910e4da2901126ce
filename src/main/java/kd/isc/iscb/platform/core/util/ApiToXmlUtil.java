/*
 * Static helpers for API documents built from integration object metadata, whose properties sit in
 * a prop_entryentity list. They build field trees from dotted paths and look up a property's
 * column across nested schemas. They also classify and translate type names, and produce
 * indentation and tree symbols. Finally, they build a JSON sample from an API's outputs that are
 * not entries.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * API 文档 (xml/pdf) 的辅助方法: 字段树, 集成对象 (isc_metadata_schema) 中字段的类型和说明, 缩进符号.
 */
public final class ApiToXmlUtil {
	private static final String PROP_ENTRYENTITY = "prop_entryentity";

	private ApiToXmlUtil() {
	}

	/**
	 * 各行 field 列中的字段路径 (a.b.c) 组成的字段树, 叶子为 1
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> existPuts(DynamicObject metaSchema, String field, List<DynamicObject> rows) {
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		for (DynamicObject row : rows) {
			String path = row.getString(field);
			if (StringUtil.isEmpty(path)) {
				continue;
			}
			Map<String, Object> node = requires;
			// For example, rows a.b, a.c and d give {a:{b:1,c:1},d:1}; a leaf never replaces a
			// map, but a path through a leaf replaces it with a map.
			String[] parts = path.split("\\.");
			for (int i = 0; i < parts.length - 1; i++) {
				Object child = node.get(parts[i]);
				if (!(child instanceof Map)) {
					child = new LinkedHashMap<String, Object>();
					node.put(parts[i], child);
				}
				node = (Map<String, Object>) child;
			}
			node.putIfAbsent(parts[parts.length - 1], 1);
		}
		return requires;
	}

	public static boolean isEntries(String dataType) {
		// Any type whose upper-cased text starts with ENTRIES counts.
		return dataType != null && dataType.toUpperCase().startsWith("ENTRIES");
	}

	public static boolean isRef(String dataType) {
		return dataType != null && dataType.toUpperCase().startsWith("REF");
	}

	public static boolean isEnum(String dataType) {
		return "ENUM".equalsIgnoreCase(dataType);
	}

	/**
	 * 服务流程中以集成对象定义的变量 (类型未知)
	 */
	public static boolean isVariant(String dataType) {
		return "variant".equalsIgnoreCase(dataType) || "unknown".equalsIgnoreCase(dataType);
	}

	/**
	 * 字段 (可为下级路径 a.b) 在集成对象中的某列 (data_type, prop_label ...) 的值
	 */
	public static String getProperty(DynamicObject meta, String field, String column) {
		if (meta == null || field == null) {
			return null;
		}
		// The whole field name is tried first, so a property whose name itself contains a dot wins
		// over a path.
		DynamicObject prop = findProp(meta, field);
		if (prop != null) {
			return prop.getString(column);
		}
		int i = field.indexOf('.');
		if (i < 0) {
			return null;
		}
		// Otherwise the first segment must be a property whose data_schema names a schema in the
		// same group. The rest is resolved there recursively, so a.b.c looks up b.c in a's schema;
		// a missing schema ends with null.
		prop = findProp(meta, field.substring(0, i));
		if (prop == null) {
			return null;
		}
		String schema = prop.getString("data_schema");
		DynamicObject child = StringUtil.isEmpty(schema) ? null
				: MetaDataSchema.getByNumber(meta.getLong("group_id"), schema);
		return getProperty(child, field.substring(i + 1), column);
	}

	private static DynamicObject findProp(DynamicObject meta, String name) {
		for (DynamicObject p : meta.getDynamicObjectCollection(PROP_ENTRYENTITY)) {
			if (name.equals(p.getString("prop_name"))) {
				return p;
			}
		}
		return null;
	}

	/**
	 * 输入方的列为 true
	 */
	public static boolean isInput(String fieldName) {
		switch (fieldName) {
		case "input_field":
		case "params_name":
		case "mapping_src_column":
		case "prop_name":
			return true;
		default:
			return false;
		}
	}

	public static String translateType(String type) {
		if (type == null) {
			return "";
		}
		// Matching is case-sensitive: ENUM and STRUCT match only in upper case, the others only in
		// lower case, and anything else is returned unchanged.
		switch (type) {
		case "string":
			return "字符串";
		case "int":
		case "integer":
			return "整数";
		case "decimal":
			return "小数";
		case "datetime":
			return "日期/时间";
		case "long":
			return "长整数";
		case "boolean":
			return "是/否";
		case "ENUM":
			return "枚举";
		case "STRUCT":
			return "结构";
		default:
			return type;
		}
	}

	public static String getPrefix(int deep) {
		StringBuilder sb = new StringBuilder();
		// Depth 1 or less gives no indent; depth n gives n-1 units of two full-width spaces.
		for (int i = 1; i < deep; i++) {
			sb.append("　　");
		}
		return sb.toString();
	}

	/**
	 * 下级字段前的树形符号, 最后一行为 └
	 */
	public static String getTabChar(int deep, int line, int size) {
		if (deep <= 0) {
			return "";
		}
		return line >= size - 1 ? "└" : "├";
	}

	public static String formatName(DynamicObject meta, String field) {
		// Returns the last dotted segment, so a.b.c gives c; a name without a dot is returned
		// whole, since lastIndexOf gives -1.
		return field == null ? "" : field.substring(field.lastIndexOf('.') + 1);
	}

	public static String formatDesc(String desc) {
		// Each CR and LF becomes one space, so CRLF turns into two spaces.
		return desc == null ? "" : desc.replace('\n', ' ').replace('\r', ' ');
	}

	public static boolean hasNoMapping(DynamicObject entry, String column) {
		return StringUtil.isEmpty(entry.getString(column));
	}

	/**
	 * 集成方案中关联对象的别名
	 */
	public static List<String> getAlias(DynamicObject dataCopy) {
		List<String> alias = new ArrayList<String>();
		for (DynamicObject e : dataCopy.getDynamicObjectCollection("relation_mapping")) {
			String a = D.s(e.get("relation_alias"));
			// Rows whose alias D.s yields as null are skipped.
			if (a != null) {
				alias.add(a);
			}
		}
		return alias;
	}

	public static DynamicObject getMetaByAlias(DynamicObject dataCopy, String alias) {
		for (DynamicObject e : dataCopy.getDynamicObjectCollection("relation_mapping")) {
			// The first row with an equal alias wins; no match returns null.
			if (alias.equals(D.s(e.get("relation_alias")))) {
				return MetaDataSchema.get(e.getLong("data_table_id"));
			}
		}
		return null;
	}

	/**
	 * 集成对象 API 的返回示例: 由输出字段构成的对象列表
	 */
	public static String getOutputJsonExample(DynamicObject api, DynamicObject meta) {
		List<DynamicObject> outputs = new ArrayList<DynamicObject>();
		for (DynamicObject o : api.getDynamicObjectCollection("outputs")) {
			// Entry-typed outputs are left out of the field tree the sample is built from.
			if (!isEntries(o.getString("output_data_type"))) {
				outputs.add(o);
			}
		}
		Object data = JsonSampleUtil.toJSONObject(meta.getLong("id"), existPuts(meta, "output_field", outputs));
		// The sample object is wrapped in a one-element list and printed with nulls kept, with
		// each tab replaced by four spaces.
		return JSON.toJSONString(Collections.singletonList(data), SerializerFeature.PrettyFormat,
				SerializerFeature.WriteMapNullValue).replace("\t", "    ");
	}

	/**
	 * 变量示例中对象的占位值
	 */
	public static Map<String, Object> getMap() {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("key", "value");
		return map;
	}
}
