// Stand-in for the host platform's API (kd.bos): the rows of an entry or a multi-reference field (a list of data entities).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType itemType;
	private transient Object parent;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType itemType, Object parent) {
		this.itemType = itemType;
		this.parent = parent;
	}

	public DynamicObjectType getDynamicObjectType() {
		return itemType;
	}

	public Object getParent() {
		return parent;
	}

	public DynamicObject addNew() {
		DynamicObject o = new DynamicObject(itemType);
		add(o);
		return o;
	}

	@Override
	public boolean add(DynamicObject o) {
		if (parent != null) {
			o.setParent(parent);
		}
		return super.add(o);
	}

	@Override
	public boolean addAll(Collection<? extends DynamicObject> c) {
		for (DynamicObject o : c) {
			add(o);
		}
		return !c.isEmpty();
	}
}
