/*
 * Placeholder setter for locale-dependent properties. The constructor ignores its argument, and
 * each of the three operations throws UnsupportedOperationException, so any read, write or schema
 * request routed here fails at runtime.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicLocalePropertySetter implements Setter {

	public DynamicLocalePropertySetter(IDataEntityProperty entityProperty) {
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		throw new UnsupportedOperationException();
	}
}
