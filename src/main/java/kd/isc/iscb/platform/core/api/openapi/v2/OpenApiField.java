/*
 * Describes one parameter of an open-platform API as a name, title, required flag, OpenAPI type,
 * example value and array flag. Each constructor fills these from a different source: a field of a
 * cached metadata schema, a row of a DynamicObject parameter table, fixed text, a variable
 * definition map, or a bare name and type string. Types are resolved through two static lookup
 * tables. One is keyed by the runtime class name of a metadata data type and the other by a scheme
 * field type string, and both fall back to DataType.ANY on a miss. The example is that DataType's
 * default value in every constructor except the three-string one.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.constant.DataType;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.cache.data.type.EntryType;
import kd.isc.iscb.platform.core.cache.data.type.Field;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.ListType;

public class OpenApiField {

	// 字段名
	String name;
	// 字段名称
	String title;
	// 是否必填
	boolean required;
	// 字段类型(OpenAPI类型)
	String type;
	// 字段示例(OpenAPI使用该属性为API示例)
	Object example;
	// 是否为集合类型
	boolean isArray;

	/**
	 * Without a schema, or when the schema has no field of that name, the field is optional,
	 * scalar and of type ANY, and the given name is reused as its title.
	 */
	public OpenApiField(String fieldName, MetaDataSchema metaData) {

		if (metaData == null || metaData.getField(fieldName) == null) {
			this.name = fieldName;
			this.title = fieldName;
			this.required = false;
			DataType any = DataType.ANY;
			this.type = any.type();
			this.example = any.defaultValue();
			this.isArray = false;
			return;
		}

		Field field = metaData.getField(fieldName);
		this.name = field.getName();
		this.title = field.getTitle();
		this.required = field.isRequired();

		// 处理类型
		kd.isc.iscb.util.dt.DataType dataType = field.getDataType();
		// Both entry and list types count as collections, but only EntryType has a table entry. So
		// an EntryType field becomes an array of STRUCT, while a ListType field becomes an array
		// of ANY.
		isArray = (dataType instanceof EntryType) || (dataType instanceof ListType);
		DataType openApiType = metaTypeToOpenApiType(dataType);
		this.type = openApiType.type();
		this.example = openApiType.defaultValue();
	}

	/**
	 * The three strings are property names read from param, not values, and required is always
	 * false here. Only the exact value ENTRIES marks an array, so a type of ARRAY maps to STRUCT
	 * yet stays scalar.
	 */
	public OpenApiField(DynamicObject param, String name, String title, String type) {

		this.name = param.getString(name);
		this.title = param.getString(title);
		this.required = false;

		String paramType = param.getString(type);
		this.isArray = "ENTRIES".equals(paramType);

		DataType openApiType = structTypeToOpenApiType(paramType);
		this.type = openApiType.type();
		this.example = openApiType.defaultValue();
	}

	/**
	 * Used for fixed result fields: the type is the literal String, and the example is kept as
	 * passed instead of being taken from a DataType default.
	 */
	public OpenApiField(String name, String title, String example) {
		this.name = name;
		this.title = title;
		this.required = false;
		this.isArray = false;
		this.type = "String";
		this.example = example;
	}

	/**
	 * name, title and is_array come from the map, but the OpenAPI type comes from the separate
	 * type argument, not from the map.
	 */
	public OpenApiField(Map<String, Object> varDefine, String type) {
		this.name = D.s(varDefine.get("name"));
		this.title = D.s(varDefine.get("title"));
		this.required = false;
		this.isArray = D.x(varDefine.get("is_array"));
		DataType openApiFieldType = structTypeToOpenApiType(type);
		this.type = openApiFieldType.type();
		this.example = openApiFieldType.defaultValue();
	}

	/**
	 * The title repeats the name, and the field is optional and scalar.
	 */
	public OpenApiField(String name, String type) {
		this.name = name;
		this.title = name;
		this.required = false;
		DataType openApiFieldType = structTypeToOpenApiType(type);
		this.type = openApiFieldType.type();
		this.example = openApiFieldType.defaultValue();
		this.isArray = false;
	}

	/* 内部元数据数据类型与OpenAPI之间的类型映射 */
	private static final Map<String, DataType> META_AND_OPENAPI_TYPE_MAPPING = new HashMap<>(12);
	static {
		// Keys are fully qualified class names compared exactly against getClass().getName(), so
		// ListType, or a subclass of any listed type, finds no match.
		META_AND_OPENAPI_TYPE_MAPPING.put("kd.isc.iscb.platform.core.cache.data.type.EntryType", DataType.STRUCT);
		META_AND_OPENAPI_TYPE_MAPPING.put("kd.isc.iscb.util.dt.i.DateTimeType", DataType.DATE_TIME);
		META_AND_OPENAPI_TYPE_MAPPING.put("kd.isc.iscb.util.dt.i.DateType", DataType.DATE);
		// 文本类型
		META_AND_OPENAPI_TYPE_MAPPING.put("kd.isc.iscb.util.dt.i.StringType", DataType.STRING);
		// 小数类型
		META_AND_OPENAPI_TYPE_MAPPING.put("kd.isc.iscb.util.dt.i.DecimalType", DataType.DECIMAL);
		// 布尔类型
		META_AND_OPENAPI_TYPE_MAPPING.put("kd.isc.iscb.util.dt.i.BooleanType", DataType.BOOLEAN);
		// 长整型类型
		META_AND_OPENAPI_TYPE_MAPPING.put("kd.isc.iscb.util.dt.i.LongType", DataType.LONG);
		// 整型类型
		META_AND_OPENAPI_TYPE_MAPPING.put("kd.isc.iscb.util.dt.i.IntegerType", DataType.INTEGER);
	}

	/**
	 * Looks up the runtime class name of the given type: an IntegerType instance yields INTEGER,
	 * while an unlisted class yields ANY. A null argument throws NullPointerException at
	 * getClass().
	 */
	private static DataType metaTypeToOpenApiType(kd.isc.iscb.util.dt.DataType iscDataType) {
		String name = iscDataType.getClass().getName();
		DataType openApiType = META_AND_OPENAPI_TYPE_MAPPING.get(name);
		if (openApiType == null) {
			return DataType.ANY;
		}
		return openApiType;
	}

	/* 集成方案内部字段类型与OpenAPI字段类型之间的映射 */
	private static final Map<String, DataType> STRUCT_AND_OPENAPI_TYPE_MAPPING = new HashMap<>(36);
	static {
		// Keys are case-sensitive and only the spellings listed here match, so Integer or Long
		// resolve to ANY. Note that double maps to DECIMAL and time maps to DATE_TIME.
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("int", DataType.INTEGER);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("integer", DataType.INTEGER);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("INTEGER", DataType.INTEGER);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("long", DataType.LONG);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("LONG", DataType.LONG);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("decimal", DataType.DECIMAL);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("DECIMAL", DataType.DECIMAL);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("double", DataType.DECIMAL);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("datetime", DataType.DATE_TIME);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("DATETIME", DataType.DATE_TIME);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("date", DataType.DATE);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("DATE", DataType.DATE);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("time", DataType.DATE_TIME);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("TIME", DataType.DATE_TIME);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("string", DataType.STRING);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("STRING", DataType.STRING);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("boolean", DataType.BOOLEAN);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("BOOLEAN", DataType.BOOLEAN);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("STRUCT", DataType.STRUCT);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("ENTRIES", DataType.STRUCT);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("ARRAY", DataType.STRUCT);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("variant", DataType.ANY);
		STRUCT_AND_OPENAPI_TYPE_MAPPING.put("unknown", DataType.ANY);
	}

	/**
	 * Returns ANY for any unmapped name, including null, because HashMap.get(null) finds no entry
	 * in this table. For example, ENTRIES gives STRUCT and Integer gives ANY.
	 */
	public static DataType structTypeToOpenApiType(String typeName) {
		DataType dataType = STRUCT_AND_OPENAPI_TYPE_MAPPING.get(typeName);
		if (dataType == null) {
			return DataType.ANY;
		}
		return dataType;
	}
}
