// Stand-in for the host platform's API (kd.bos): the type of a data entity: name, table (alias), properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
	protected String name, alias, dbRouteKey;
	protected LocaleString displayName;
	protected DynamicObjectType parent;
	protected DynamicProperty primaryKey;
	protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
		this.displayName = new LocaleString(name);
	}

	public void registerProperty(DynamicProperty p) {
		p.setOrdinal(properties.size());
		p.setParent(this);
		properties.add(p);
		if (p.isPrimaryKey()) {
			primaryKey = p;
		}
	}

	@Override
	public String getName() { return name; }
	@Override
	public String getAlias() { return alias; }
	public void setAlias(String alias) { this.alias = alias; }
	@Override
	public String getDBRouteKey() { return dbRouteKey; }
	public void setDBRouteKey(String key) { this.dbRouteKey = key; }
	@Override
	public LocaleString getDisplayName() { return displayName; }
	public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }
	@Override
	public DynamicObjectType getParent() { return parent; }
	public void setParent(DynamicObjectType parent) { this.parent = parent; }
	@Override
	public DataEntityPropertyCollection getProperties() { return properties; }

	public DynamicProperty getProperty(String name) {
		IDataEntityProperty p = properties.get(name);
		return p instanceof DynamicProperty ? (DynamicProperty) p : null;
	}

	@Override
	public DynamicProperty getPrimaryKey() {
		return primaryKey != null ? primaryKey : getProperty("id");
	}

	@Override
	public String toString() {
		return name;
	}
}
