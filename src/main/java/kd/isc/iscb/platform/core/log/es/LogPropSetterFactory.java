/*
 * Chooses a Setter for one property while a log object is being rebuilt. Item-class properties get
 * a LogBasedataPropSetter given the entity type stored in obj; plain basedata properties get one
 * given null. Entry properties get LogEntryPropSetter, and every other property falls through to
 * PropSetterFactory.
 */
package kd.isc.iscb.platform.core.log.es;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.isc.iscb.platform.core.util.PropSetterFactory;
import kd.isc.iscb.platform.core.util.setter.Setter;

public class LogPropSetterFactory {
	public static Setter createSetter(DynamicObject obj, IDataEntityProperty property) {
		// Tested before BasedataProp, since the item-class branch also casts the property to
		// BasedataProp and must take priority.
		if(property instanceof ItemClassProp) {
			String typePropName = ((ItemClassProp)property).getTypePropName();
			String baseDataType = obj.getString(typePropName);
			return new LogBasedataPropSetter(baseDataType, (BasedataProp)property);
		}else if(property instanceof BasedataProp) {
			return new LogBasedataPropSetter(null, (BasedataProp)property);
		}else if(property instanceof EntryProp) {
			return new LogEntryPropSetter((EntryProp)property);
		}
		
		return PropSetterFactory.createSetter(property);
	}
}
