// Stand-in for the host platform's API (kd.bos): an entity or entry type (a table and its fields).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {
	public EntityType(String name) {
		super(name);
	}
}
