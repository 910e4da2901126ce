/*
 * Converts an entry field, a collection of child rows, between a list of maps and the rows of a
 * log entity, recursing through EsDynamicLogObjectUtil for each row's fields.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.except.IscBizException;

public class LogEntryPropSetter implements Setter {
	
	private EntryProp entryProp;

	public LogEntryPropSetter(EntryProp property) {
		this.entryProp = property;
	}
	
	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		EntityType type = (EntityType)entryProp.getItemType();
		
		// The collection is looked up by the entry's item type name rather than by the property
		// argument.
		DynamicObjectCollection dCollection = object.getDynamicObjectCollection(type.getName());
		// Null clears the existing rows; any other value that is not a List is rejected.
		if(value == null) {
			dCollection.clear();;
		} else {
		    if(!(value instanceof List)) {
		    	throw new IscBizException("分录属性: " + property+" 的值必须为集合。"+"值: " + value);
		    }
		    // Existing rows are replaced, not merged, so an empty list leaves the entry empty.
		    dCollection.clear();;
			List<Map<String,Object>> maps = (List<Map<String,Object>>)value;
			for(Map<String,Object> tempMap : maps) {
				 DynamicObject newObject = new DynamicObject(type);
				 // Each row receives only the keys present in its map.
				 newObject = EsDynamicLogObjectUtil.setDynamicObjectValues(newObject,type.getProperties(),tempMap);
				 dCollection.add(newObject);
			}
		  object.set(property, dCollection);
		}
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {	
		DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection(entryProp);
		List<Map<String,Object>> objects = new ArrayList<Map<String,Object>>();
		// An empty entry produces an empty list rather than null.
		for(DynamicObject object : dynamicObjectCollection) {
			objects.add(EsDynamicLogObjectUtil.objectToMap(object));
		}
		map.put(property, objects);
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		throw new UnsupportedOperationException("日志分录属性设置类不支持setSchema方法");
	}


}
