/*
 * Builds a field description from a property record: name, label, primary-key, required and
 * encrypt flags, and a DataType chosen from the record's data_type text. Reference and entries
 * types receive the record and the owning metadata so they can look up their target schema later.
 */
package kd.isc.iscb.platform.core.cache.data.type;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

public class Field {
	private String name;
	private String title;
	private DataType dataType;
	private boolean primaryKey;
	private boolean encrypt;
	private String dataSchema;
	private boolean required;

	public Field(DynamicObject item, DynamicObject meta) {
		this.name = D.s(item.getString("prop_name"));
		this.title = D.s(item.getString("prop_label"));
		this.primaryKey = D.x(item.getString("is_primary_key"));
		this.dataType = innerGetDataType(item, meta);
		this.encrypt = innerGetIsEncrypt(item);
		this.dataSchema = item.getString("data_schema");
		this.required = item.getBoolean("required");
	}

	private boolean innerGetIsEncrypt(DynamicObject item) {
		// Checks whether the entity type has an is_encrypt property first, so records whose type
		// lacks it read as not encrypted instead of failing.
		if(null != item.getDataEntityType().getProperties().get("is_encrypt")) {
			return item.getBoolean("is_encrypt");
		}else {
			return false;
		}

	}

	private DataType innerGetDataType(DynamicObject item, DynamicObject meta) {
		// Only some tests ignore case. int, integer, bigint, long, number, datetime, boolean, bit
		// and date do. string, boid, the varchar/nvarchar/char/nchar prefixes, the decimal prefix,
		// and REF, ENTRIES and SubHeadEntity must match exactly. For example, varchar(50) gives
		// STRING and decimal(18,2) gives DECIMAL, while VARCHAR(50) falls through to UNKNOWN.
		String s = D.s(item.getString("data_type"));
		if (s == null) {
			return DataTypes.UNKNOWN;
		} else if ("int".equalsIgnoreCase(s) || "integer".equalsIgnoreCase(s)) {
			return DataTypes.INTEGER;
		} else if ("string".equals(s) || "boid".equals(s) || s.startsWith("varchar") || s.startsWith("nvarchar") || s.startsWith("char") || s.startsWith("nchar")) {
			return DataTypes.STRING;
		} else if ("bigint".equalsIgnoreCase(s) || "long".equalsIgnoreCase(s)) {
			return DataTypes.LONG;
		} else if (s.startsWith("decimal") || "number".equalsIgnoreCase(s)) {
			return DataTypes.DECIMAL;
		} else if ("datetime".equalsIgnoreCase(s)) {
			return DataTypes.DATETIME;
		} else if ("boolean".equalsIgnoreCase(s) || "bit".equalsIgnoreCase(s)) {
			return DataTypes.BOOLEAN;
		} else if ("REF".equals(s)) {
			return new RefType(item, meta);
		} else if ("ENTRIES".equals(s) || "SubHeadEntity".equals(s)) {
			return new EntryType(item, meta);
		} else if ("date".equalsIgnoreCase(s)) {
			return DataTypes.DATE;
		} else {
			return DataTypes.UNKNOWN;
		}
	}

	public String getName() {
		return name;
	}

	public String getTitle() {
		return title;
	}

	public DataType getDataType() {
		return dataType;
	}
	
	public boolean isPrimaryKey() {
		return primaryKey;
	}
	
	public boolean isEncrypt() {
		return encrypt;
	}

	public String getDataSchema() {
		return dataSchema;
	}

	public boolean isRequired() {
		return required;
	}

	@Override
	public String toString() {
		return name;
	}
}
