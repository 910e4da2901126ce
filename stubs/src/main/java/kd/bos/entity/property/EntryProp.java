// Stand-in for the host platform's API (kd.bos): an entry: the rows of a child table (fentryid, fid, fseq, fields).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntryType;

public class EntryProp extends DynamicCollectionProperty {

	public EntryProp(String name, EntryType itemType) {
		super(name, itemType.getAlias(), itemType);
	}

	public EntryType getItemType() {
		return (EntryType) itemType;
	}

	@Override
	public EntryType getDynamicCollectionItemPropertyType() {
		return (EntryType) itemType;
	}

	public boolean isEntryMustInput() {
		return false;
	}
}
