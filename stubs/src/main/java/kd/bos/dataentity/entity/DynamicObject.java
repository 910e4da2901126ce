// Stand-in for the host platform's API (kd.bos): a data entity: property values by name (dotted paths through references), typed getters.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {
	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private final DataEntityState state = new DataEntityState();
	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
		for (IDataEntityProperty p : type.getProperties()) {
			Object v = ((DynamicProperty) p).getDefaultValue();
			if (v != null) {
				values.put(p.getName(), v);
			}
		}
	}

	/** The raw values by property name (used by the properties and the ORM). */
	public Map<String, Object> getDataStorage() {
		return values;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	public boolean containsProperty(String name) {
		return type.getProperties().containsKey(name);
	}

	private DynamicProperty property(String name) {
		DynamicProperty p = type.getProperty(name);
		if (p == null) {
			throw new IllegalArgumentException("实体" + type.getName() + "没有属性" + name + " (entity " + type.getName() + " has no property " + name + ")");
		}
		return p;
	}

	public Object get(String name) {
		if (name.indexOf('.') > 0 && type.getProperty(name) == null) {
			int i = name.indexOf('.');
			Object head = get(name.substring(0, i));
			return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(i + 1)) : null;
		}
		return property(name).getValue(this);
	}

	public Object get(IDataEntityProperty p) {
		return ((DynamicProperty) p).getValue(this);
	}

	public void set(String name, Object value) {
		if (name.indexOf('.') > 0 && type.getProperty(name) == null) {
			int i = name.indexOf('.');
			getDynamicObject(name.substring(0, i)).set(name.substring(i + 1), value);
			return;
		}
		property(name).setValue(this, value);
	}

	public void set(IDataEntityProperty p, Object value) {
		((DynamicProperty) p).setValue(this, value);
	}

	public Object getPkValue() {
		DynamicProperty pk = type.getPrimaryKey();
		return pk == null ? values.get("id") : pk.getValue(this);
	}

	public String getString(String name) {
		return str(get(name));
	}

	public String getString(IDataEntityProperty p) {
		return str(get(p));
	}

	private static String str(Object v) {
		return v == null ? null : v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
	}

	public long getLong(String name) {
		Object v = DynamicProperty.convert(Long.class, get(name));
		return v == null ? 0L : (Long) v;
	}

	public int getInt(String name) {
		Object v = DynamicProperty.convert(Integer.class, get(name));
		return v == null ? 0 : (Integer) v;
	}

	public boolean getBoolean(String name) {
		return (Boolean) DynamicProperty.convert(Boolean.class, get(name));
	}

	public Date getDate(String name) {
		return (Date) DynamicProperty.convert(Date.class, get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		return (DynamicObject) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty p) {
		return (DynamicObjectCollection) get(p);
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
