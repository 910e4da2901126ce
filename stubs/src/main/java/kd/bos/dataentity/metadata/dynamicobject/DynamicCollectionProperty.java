// Stand-in for the host platform's API (kd.bos): a property holding rows of an item type (entries, multi-references), kept in the object.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
	protected final DynamicObjectType itemType;

	public DynamicCollectionProperty(String name, String alias, DynamicObjectType itemType) {
		super(name, alias, DynamicObjectCollection.class);
		this.itemType = itemType;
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
