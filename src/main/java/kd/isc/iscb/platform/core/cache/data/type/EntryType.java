/*
 * Describes an entries-typed field whose nested structure is another integration schema. That
 * schema is looked up lazily by the field's data_schema number within the owning metadata's group.
 */
package kd.isc.iscb.platform.core.cache.data.type;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;

public class EntryType implements DataType {

	private DynamicObject item;
	private DynamicObject owner;
	private MetaDataSchema schema;
	
	public EntryType(DynamicObject item, DynamicObject meta) {
		this.item = item;
		this.owner = meta;
	}

	public MetaDataSchema getSchema() {
		// Resolved once and kept. A failed lookup leaves schema null and throws, so the next call
		// queries again.
		if (schema == null) {
			long dataSource = owner.getLong("group_id");
			String number = item.getString("data_schema");
			QFilter filter = new QFilter("group", "=", dataSource).and("number", "=", number);
			schema = MetaDataSchema.getOneSchemaByFilter(filter);
			if (schema == null) {
				// The error names the missing schema as number@group-number.
				Object ds = owner.getDynamicObject("group").get("number");
				throw new IscBizException("没有找到分录实体（" + number + "@" + ds + "）的集成对象！");
			}
		}
		return schema;
	}
	
	@Override
	public Object narrow(Object outerValue) {
		throw new UnsupportedOperationException("TODO");
	}

	/**
	 * Saving and JSON output both return the value unchanged.
	 */
	@Override
	public Object forSave(Object innerValue) {
		return innerValue;
	}
	
	public Object forJson(Object object) {
		return object;
	}
}
