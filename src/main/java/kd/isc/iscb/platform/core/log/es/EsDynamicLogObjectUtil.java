/*
 * Converts log records between DynamicObject form and plain maps or JSON text, one property at a
 * time. Each property is handled by a setter from LogPropSetterFactory: setObjValue writes a map
 * value into an object, and setMapValue reads an object's value into a map. Entry setters call
 * back into setDynamicObjectValues and objectToMap for each row, so nested entries convert
 * recursively in both directions.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

//日志相关的工具类
public class EsDynamicLogObjectUtil {
	
     /**
      * Parses the text and builds an entity of the given type from it; the cast assumes the JSON
      * top level is an object, not an array or scalar.
      */
     public static DynamicObject jsonToObject(String entity,String jsonData) {
    	 @SuppressWarnings("unchecked")
		Map<String,Object> data = (Map<String, Object>) Json.toObject(jsonData);
    	 return mapToObject(entity, data);
     }
     
     /**
      * Starts from a fresh object of the entity, so properties absent from the map keep the new
      * object's defaults.
      */
     public static DynamicObject mapToObject(String entity, Map<String, Object> data) {
    	 DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
    	 MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
    	 EsDynamicLogObjectUtil.setDynamicObjectValues(obj, entityType.getProperties(), data);
    	 return obj;
     }
     
     public static Map<String, Object> objectToMap(DynamicObject o) {
    	 Map<String,Object> objectMap = new HashMap<String,Object>(32);    	 
    	// A null object yields an empty map rather than null.
    	if (o != null) {
		 DataEntityPropertyCollection propertyCollection = o.getDataEntityType().getProperties();
		 for (IDataEntityProperty property : propertyCollection) {
			 String name = property.getName();
			 // The multilanguagetext property is never written to the map, so it does not survive
			 // a round trip through JSON.
			 if("multilanguagetext".equals(name)) {
				  continue;
			    }
			 Setter setter = LogPropSetterFactory.createSetter(o, property);
			try {
				setter.setMapValue(objectMap, null, name, o);
			} catch (Exception e) {				
				throw new IscBizException("给map字段"+name+"赋值出错!",e);
			}				 			    			 				 		 				  
		}
    	}
    	 
    	 return objectMap;
     }
     
     public static String objectToJson(DynamicObject o) {
    	 Map<String,Object> objectMap = objectToMap(o);  
		 return Json.toString(objectMap,true);
     }
     
     public static DynamicObject setDynamicObjectValues(DynamicObject obj, DataEntityPropertyCollection properties, Map<String, Object> data) {
    	for (IDataEntityProperty property : properties) {
    		String propName = property.getName();
    		// Only keys present in the map are applied; a key present with a null value still
    		// reaches the setter, which decides how to clear the field.
    		if(!data.containsKey(propName)) {
    			continue;
    		}
    		Object val = data.get(propName);
    		Setter setter = LogPropSetterFactory.createSetter(obj, property);
    		try {
    		   setter.setObjValue(obj, propName, val, data);
    		}catch(Exception e) {
    			throw new IscBizException("给字段【" + property.getDisplayName() + "(" + propName + ")】"
    		                      + "赋值" + val + "出错，原因："+e.getMessage(),e);
    		}
    	}
    	return obj;
     }
 
}
