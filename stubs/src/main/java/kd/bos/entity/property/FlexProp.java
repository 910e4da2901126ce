// Stand-in for the host platform's API (kd.bos): a flex field: a reference to a row of the flex data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;

public class FlexProp extends BasedataProp {
	public FlexProp(String name, String column, String flexEntity, DynamicProperty refIdProp) {
		super(name, column, flexEntity, refIdProp);
	}

	public BasedataEntityType getFlexDataType() {
		return getComplexType();
	}

	/** The flex data entity. */
	public String getFlexTypeId() {
		return baseEntityId;
	}
}
