// Stand-in for the host platform's API (kd.bos): the per-language rows (localeid + multilingual fields) of a data entity.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class LocaleDynamicObjectCollection extends DynamicObjectCollection {
	private static final long serialVersionUID = 1L;

	public LocaleDynamicObjectCollection(DynamicObjectType itemType, Object parent) {
		super(itemType, parent);
	}
}
