// Stand-in for the host platform's API (kd.bos): a multi-reference: rows (pkid, fbasedataid) in its own table (fpkid, fid, fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;

public class MulBasedataProp extends DynamicProperty {
	private final String baseEntityId;
	private final DynamicObjectType itemType;

	/** {@code table} holds the rows; {@code itemType} has pkid, fbasedataid and fbasedataid_id. */
	public MulBasedataProp(String name, String table, String baseEntityId, DynamicObjectType itemType) {
		super(name, table, DynamicObjectCollection.class);
		this.baseEntityId = baseEntityId;
		this.itemType = itemType;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	public BasedataEntityType getComplexType() {
		return (BasedataEntityType) EntityMetadataCache.getDataEntityType(baseEntityId);
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	@Override
	public Object getDefaultValue() {
		return null;
	}

	@Override
	public Object getValue(DynamicObject obj) {
		return obj.getDataStorage().computeIfAbsent(name, k -> new DynamicObjectCollection(itemType, obj));
	}

	@Override
	public void setValue(DynamicObject obj, Object value) {
		DynamicObjectCollection rows = (DynamicObjectCollection) getValue(obj);
		if (value == rows) {
			return;
		}
		rows.clear();
		if (value != null) {
			for (Object o : (Iterable<?>) value) {
				rows.add((DynamicObject) o);
			}
		}
	}
}
