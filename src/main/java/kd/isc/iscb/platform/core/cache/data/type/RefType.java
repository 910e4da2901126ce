/*
 * Describes a reference field whose values take the primary-key type of the referenced schema.
 * That schema is found by the field's data_schema number within the owning metadata's group. The
 * schema and the value type are looked up together on first use and kept in fields.
 */
package kd.isc.iscb.platform.core.cache.data.type;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;

public class RefType implements DataType {

	private DynamicObject item;
	private DynamicObject owner;
	private MetaDataSchema schema;
	private DataType valueType;
	
	public RefType(DynamicObject item, DynamicObject meta) {
		this.item = item;
		this.owner = meta;
	}

	public DataType getValueType() {
		DataType valueType = this.valueType;
		if (valueType == null) {
			valueType = initValueType();
		}
		return valueType;
	}
	
	/**
	 * Always sets valueType, using UNKNOWN when no schema matches, so getValueType queries only
	 * once. getSchema, however, repeats the query on each call while no schema matches and then
	 * returns null.
	 */
	private DataType initValueType() {
		long dataSource = owner.getLong("group_id");
		String number = item.getString("data_schema");
		QFilter filter = new QFilter("group", "=", dataSource).and("number", "=", number);
		schema = MetaDataSchema.getOneSchemaByFilter(filter);
		if (schema == null) {
			valueType = DataTypes.UNKNOWN;
		} else {
			valueType = schema.getPrimaryKeyDataType();
		}
		return valueType;
	}

	public MetaDataSchema getSchema() {
		MetaDataSchema schema = this.schema;
		if (schema != null) {
			return schema;
		}
		initValueType();
		return this.schema;
	}

	@Override
	public Object narrow(Object outerValue) {
		return getValueType().narrow(outerValue);
	}

	@Override
	public Object forSave(Object innerValue) {
		return innerValue;
	}
	
	public Object forJson(Object object) {
		return object;
	}
}
