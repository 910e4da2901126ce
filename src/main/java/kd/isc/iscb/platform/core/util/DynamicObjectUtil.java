/*
 * Converts between plain maps and platform dynamic objects, field by field, through a Setter that
 * PropSetterFactory picks for each property. map2Object loads the stored record when the map's id
 * exists in the database and otherwise starts a new object; it then fills values and returns it
 * without saving. object2Map goes the other way, adding $id and $pk keys, and can be limited to a
 * set of required field names. A Setter failure is rethrown as IscBizException naming the field.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.RetrieveData;
import kd.isc.iscb.platform.core.util.setter.Setter;
import kd.isc.iscb.util.except.IscBizException;

public final class DynamicObjectUtil {

    public static DynamicObject map2Object(String entity, Map<String, Object> data) {
        MainEntityType parentEntityType = EntityMetadataCache.getDataEntityType(entity);

        DynamicObject obj = null;
        // The id is checked with inDb first, so an id absent from the database produces a new
        // object instead of a load.
        if (data.get("id") != null && inDb(data.get("id"), entity)) {
            obj = BusinessDataServiceHelper.loadSingle(data.get("id"), entity);
        }
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(entity);
        }
        return setDynamicObjectValues(obj, parentEntityType.getProperties(), data);
    }

    public static boolean inDb(Object id, String entityName){
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // The raw id is passed through RetrieveData.cast against the entity's id property before
        // it is used in the filter.
        Object newVal = RetrieveData.cast(entityType, "id", id);
        QFilter qFilter = new QFilter("id", "=", newVal);
        return QueryServiceHelper.exists(entityName, new QFilter[]{qFilter});
    }

    public static DynamicObject setDynamicObjectValues(DynamicObject obj, DataEntityPropertyCollection propertyCollection,
                                                        Map<String, Object> map) {

        for (IDataEntityProperty property : propertyCollection) {
            String propName = property.getName();
            // Only keys present in the map are touched; a key mapped to null is still passed to
            // the setter, unlike an absent key.
            if (!map.containsKey(propName)) {
                continue;
            }

            Object val = map.get(propName);
            Setter setter = PropSetterFactory.createSetter(property);
            try {
                // The setter receives the full map in addition to this field's value.
                setter.setObjValue(obj, propName, val, map);
            } catch (Exception e) {
                // The first failing field stops the loop; fields already set on obj keep their new
                // values.
                throw new IscBizException("给字段" + propName + "赋值"+ val + "出错，原因：" + e.getMessage(), e);
            }

        }

        return obj;
    }

    public static Map<String, Object> object2Map(DynamicObject dynamicObject, Map<String,Object> requires) {

        // A null or empty requires map falls back to converting every field.
        if(null == requires || requires.isEmpty()){
            return object2Map(dynamicObject);
        }

        Map<String,Object> objectMap = new HashMap<>();
        if (dynamicObject != null) {

            // $id carries the primary key value, and $pk names its field, always id here.
            objectMap.put("$id", dynamicObject.getPkValue());
            objectMap.put("$pk","id");

            DataEntityPropertyCollection dynamicObjects = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty property : dynamicObjects) {
                String name = property.getName();

                // multilanguagetext is skipped even when it appears in requires.
                if(!requires.containsKey(name) || "multilanguagetext".equals(name)){
                    continue;
                }

                Setter setter = PropSetterFactory.createSetter(property);
                try {
                    setter.setMapValue(objectMap, requires, name, dynamicObject);
                } catch (Exception e) {
                    throw new IscBizException("给map字段" + name + "赋值出错!", e);
                }
            }
        }
        return objectMap;
    }

    public static List<Map<String, Object>> objectCollection2List(DynamicObjectCollection collection) {
        // Returns an immutable empty list for null or empty input, so callers must not add to it.
        if(collection == null || collection.isEmpty()){
            return Collections.emptyList();
        }
        List<Map<String, Object>> mappings = new ArrayList<>(collection.size());
        for (DynamicObject o : collection) {
            mappings.add(object2Map(o));
        }
        return mappings;

    }

    public static Map<String, Object> object2Map(DynamicObject o) {

        Map<String,Object> objectMap = new HashMap<>();
        // A null object yields an empty map with no $id or $pk.
        if (o != null) {

            objectMap.put("$id", o.getPkValue());
            objectMap.put("$pk","id");

            DataEntityPropertyCollection dynamicObjects = o.getDataEntityType().getProperties();
            for (IDataEntityProperty property : dynamicObjects) {
                String name = property.getName();

                if("multilanguagetext".equals(name)){
                    continue;
                }

                Setter setter = PropSetterFactory.createSetter(property);
                try {
                    // Passes null for requires, unlike the filtered overload.
                    setter.setMapValue(objectMap, null, name, o);
                } catch (Exception e) {
                    throw new IscBizException("给map字段" + name + "赋值出错!", e);
                }

            }
        }
        return objectMap;
    }
}
