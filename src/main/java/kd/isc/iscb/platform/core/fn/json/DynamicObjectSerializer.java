/*
 * Applies the shared toJson conversion to DynamicObject, which toJson routes through
 * SerializationUtils rather than fastjson.
 */
package kd.isc.iscb.platform.core.fn.json;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectSerializer extends AbstractSerializer {

	@Override
	public Class<?> getTargetClass() {
		return DynamicObject.class;
	}
}
