// Stand-in for the host platform's API (kd.bos): a reference whose entity is named by another field of the same row (the type field).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ItemClassProp extends BasedataProp {
	private final String typePropName;

	public ItemClassProp(String name, String column, String typePropName, DynamicProperty refIdProp) {
		super(name, column, null, refIdProp);
		this.typePropName = typePropName;
	}

	public String getTypePropName() {
		return typePropName;
	}

	@Override
	protected String refEntity(DynamicObject obj) {
		String t = obj.getString(typePropName);
		return t == null || t.isEmpty() ? null : t;
	}
}
