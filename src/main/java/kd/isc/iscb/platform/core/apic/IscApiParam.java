/*
 * Schema of API parameters that also acts as a data type. It is built from a flat list of fields,
 * where dotted names place sub-fields under STRUCT fields. narrow converts each known entry of a
 * map by its field's type, and nested schemas do the same recursively. Each Field creates and
 * caches its converter on first use: the nested schema for STRUCT, a DataTypes entry otherwise,
 * wrapped as a list type for array fields.
 */
package kd.isc.iscb.platform.core.apic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

public class IscApiParam implements DataType {

	/**
	 * Fields are kept in declaration order, and mapping gives each top-level name its index in
	 * this list.
	 */
	private List<Field> fields = new ArrayList<Field>();
	private Map<String, Integer> mapping = new HashMap<String, Integer>();

	/**
	 * Order matters: a STRUCT parent must appear before its dotted children. Example: a STRUCT
	 * then a.b STRING builds, but a.b listed first throws because a is not yet declared.
	 */
	public IscApiParam(List<Field> fields) {
		for (Field f : fields) {
			String name = f.name;
			String dataType = f.dataType;
			String title = f.title;
			Object defaultValue = f.defaultValue;
			boolean is_array = f.is_array;
			boolean required = f.required;
			add(name, dataType, title, is_array, required, defaultValue);
		}
	}

	public int fieldCount() {
		return fields.size();
	}

	public List<Field> getFields() {
		return Collections.unmodifiableList(fields);
	}

	public Field getField(int index) {
		return fields.get(index);
	}

	/**
	 * Looks up only top-level names; dotted names are resolved inside nested schemas instead.
	 */
	public int findField(String name) {
		Integer index = mapping.get(name);
		return index == null ? -1 : index;
	}

	@Override
	@SuppressWarnings("unchecked")
	public Map<String, Object> narrow(Object outerValue) {

		// A null value stays null rather than becoming an empty map.
		if (outerValue == null) {
			return null;
		}

		// A value that is not a map makes this cast throw.
		Map<String, Object> map = (Map<String, Object>) outerValue;
		LinkedHashMap<String, Object> obj = new LinkedHashMap<String, Object>(map.size());
		for (Map.Entry<String, Object> e : map.entrySet()) {
			String name = e.getKey();
			Object value = e.getValue();
			// Unknown keys are copied unchanged, and the result keeps the caller's key order;
			// required flags and default values are not applied here.
			int index = findField(name);
			if (index >= 0) {
				try {
					value = getField(index).narrow(value);
				} catch (Exception ex) {
					// The message is prefixed with the field name, and the exception's toString
					// stands in when it has no message.
					throw new IscBizException("字段（" + name + "）参数类型错误：" + (ex.getMessage() == null ? ex.toString() : ex.getMessage()), ex);
				}
			}
			obj.put(name, value);
		}

		return obj;
	}

	private void add(String name, String dataType, String title, boolean is_array, boolean required, Object defaultValue) {
		// Only the first dot splits the name, so a.b.c is passed to a's schema as b.c, which
		// splits again there.
		int dotIndex = name.indexOf('.');
		if (dotIndex < 0) {
			// putIfAbsent keeps the first field with a name; later duplicates are dropped
			// silently.
			if (mapping.putIfAbsent(name, fields.size()) == null) {
				Field field;
				field = new Field(name, dataType, title, is_array, required, defaultValue);
				fields.add(field);
			}
		} else {
			String key = name.substring(0, dotIndex);
			Integer index = mapping.get(key);
			if (index == null) {
				throw new IllegalArgumentException("未声明字段（" + key + "）的类型，从上下文推断该字段应该结构或分录类型。");
			}
			Field s = fields.get(index);
			// Only STRUCT fields have a schema, so dotted children under any other type are
			// rejected.
			if (s.schema == null) {
				throw new IllegalArgumentException("字段（" + s.name + "）是（" + s.dataType + "）数据类型，不能包含下级字段。");
			}
			s.schema.add(name.substring(dotIndex + 1), dataType, title, is_array, required, defaultValue);
		}
	}

	public String toString() {
		return fields.toString();
	}

	public static class Field implements Comparable<Field> {

		private String name;
		private String dataType;
		private String title;
		private boolean is_array;
		private boolean required;
		private Object defaultValue;

		private IscApiParam schema;
		/**
		 * Converter cached by createDataType; two threads may both build it, but they build the
		 * same thing, so the last write is harmless.
		 */
		private volatile DataType dt;

		public Field(String name, String dataType, String title, boolean is_array, boolean required, Object defaultValue) {
			this.name = name;
			this.dataType = dataType;
			this.title = title;
			this.is_array = is_array;
			this.required = required;
			if ("STRUCT".equals(dataType)) {
				this.schema = new IscApiParam();
			}
			// A string default for an array or STRUCT field is parsed as JSON, for example "[1,2]"
			// becomes a list.
			if (defaultValue instanceof String && (is_array || schema != null)) {
				defaultValue = Script.parseJson((String) defaultValue);
			}
			this.defaultValue = defaultValue;
		}

		public Object narrow(Object value) {
			// Read into a local once, so the null check and the use see the same value.
			DataType dt = this.dt;
			if (dt == null) {
				dt = createDataType();
			}
			return dt.narrow(value);
		}

		private DataType createDataType() {
			String s = dataType;
			DataType dt;
			if ("STRUCT".equals(s)) {
				dt = schema;
			} else {
				dt = DataTypes.get(s);
			}
			if (is_array) {
				dt = DataTypes.listType(dt);
			}
			this.dt = dt;
			return dt;
		}

		public String getTitle() {
			return title;
		}

		public boolean isArray() {
			return is_array;
		}

		public boolean isRequired() {
			return required;
		}

		public Object getDefaultValue() {
			return this.defaultValue;
		}

		public String getName() {
			return name;
		}

		public IscApiParam getSchema() {
			return this.schema;
		}

		public String getDataType() {
			return this.dataType;
		}

		public String toString() {
			return name;
		}

		@Override
		public int compareTo(Field o) {
			return name.compareTo(o.name);
		}

	}

	/**
	 * Values are given to JSON output unchanged.
	 */
	public Object forJson(Object object) {
		return object;
	}

	@Override
	public Object forSave(Object innerValue) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Used only for the nested schema of a STRUCT field, which is filled later through add.
	 */
	private IscApiParam() {

	}

}
