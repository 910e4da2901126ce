// Stand-in for the host platform's API (kd.bos): an entry: the rows of a child table (fentryid, fid, fseq, fields).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicProperty {
	private final EntryType itemType;

	public EntryProp(String name, EntryType itemType) {
		super(name, itemType.getAlias(), DynamicObjectCollection.class);
		this.itemType = itemType;
	}

	public EntryType getItemType() {
		return itemType;
	}

	public EntryType getDynamicCollectionItemPropertyType() {
		return itemType;
	}

	public boolean isEntryMustInput() {
		return false;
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
