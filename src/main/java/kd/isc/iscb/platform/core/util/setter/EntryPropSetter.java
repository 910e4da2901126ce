/*
 * Maps an entry property, a collection of child rows, between a dynamic object and lists of maps.
 * A write merges a list of row maps into the existing collection: rows matched by "id" are
 * updated, rows with an unmatched or missing id are appended, and rows not mentioned are removed.
 * A null value empties the collection. Reads turn each row into a map through
 * DynamicObjectUtil.object2Map, using nested selectors taken from the requires map. setSchema
 * describes the entry as an ENTRIES field with a hashed schema key, and setRequiresMap expands
 * nested selectors through BasedataPropSetter.recursiveSetValue.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

public class EntryPropSetter implements Setter{

    private EntryProp entryProp;

    public EntryPropSetter(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value){
        // The item type names the collection to load and supplies the property list used to fill
        // each row.
        EntityType type = (EntityType) (EntityType)entryProp.getItemType();
        DynamicObjectCollection dCollection = object.getDynamicObjectCollection(type.getName());
        // A null value means no rows, so the collection is cleared in place rather than replaced.
        if (value == null){
            dCollection.clear();
        } else {
            // A non-list value, such as a single row map, is rejected with IscBizException instead
            // of being treated as one row.
            if (!(value instanceof List)) {
                throw new IscBizException("分录属性: " + property + " 的值必须为集合。值: " + value);
            }

            setEntryValues(object, property, (List<Map<String, Object>>)value, type, dCollection);
        }
    }

    /**
     * 更新分录值
     */
    private void setEntryValues(DynamicObject object, String property, List<Map<String, Object>> value, EntityType type, DynamicObjectCollection dCollection) {
        // Every current row starts out keyed by its primary key string. Each row matched by an
        // incoming id is removed from this map, so whatever remains afterwards gets deleted.
        // Example: existing rows 1, 2 and 3 with incoming ids 1 and 3 plus one map without id
        // updates rows 1 and 3, appends a new row and removes row 2.
        Map<String, DynamicObject> mappings = new HashMap<String, DynamicObject>();
        for(DynamicObject o : dCollection){
            mappings.put(o.getPkValue().toString(), o);
        }
        for (Map<String, Object> tempMap : value){
            Object id = tempMap.get("id");
            if (id != null){//传入了id
                DynamicObject existObj = getExistDynamicObject(dCollection, id);
                if (existObj != null){
                    mappings.remove(existObj.getPkValue().toString());
                    //更新已有的分录
                    DynamicObjectUtil.setDynamicObjectValues(existObj, type.getProperties(), tempMap);
                } else {
                    // An id that matches no current row still produces a new row, and that row
                    // keeps the supplied id.
                    DynamicObject newObject = new DynamicObject(type);
                    newObject.set("id", id);
                    newObject = DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap);
                    dCollection.add(newObject);
                }
            } else {
                // A map without an id is appended as a new row.
                DynamicObject newObject = new DynamicObject(type);
                newObject = DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap);
                dCollection.add(newObject);
            }
        }

        //删除不存在的分录
        for(DynamicObject r : mappings.values()){
            dCollection.remove(r);
        }
        // Writes the modified collection back under the property name.
        object.set(property, dCollection);
    }

    /**
     * 获取已存在的分录，注意id为string类型值，传入的参数id会调用toString方法
     */
    public DynamicObject getExistDynamicObject(DynamicObjectCollection dCollection, Object id){
        // Linear scan over the rows. The first row whose id text equals the argument's text wins,
        // and null means there is no match.
        for (DynamicObject obj : dCollection){
            if (obj.getString("id").equals(id.toString())) {
                return obj;
            }
        }
        return null;
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection(entryProp);
        List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
        Map<String, Object> childSelectors = new HashMap<String, Object>();
        // With no requires, childSelectors stays an empty map. Otherwise the nested selector map
        // for this property is used, and "id" is added to it so each row map carries its key. That
        // put modifies the caller's nested map in place.
        if (requires != null && !requires.isEmpty()) {
            childSelectors = (Map<String, Object>) requires.get(property);
            childSelectors.put("id", "1");
        }
        for(DynamicObject object : dynamicObjectCollection) {
            objects.add(DynamicObjectUtil.object2Map(object, childSelectors));
        }
        map.put(property, objects);
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        map.put("data_type", "ENTRIES");
        // Only the part before the first dot is kept, so "bill.entry" becomes "bill". A name that
        // starts with a dot (index 0) is left intact.
        int i = parentEntityName.indexOf('.');
        if(i > 0) {
            parentEntityName = parentEntityName.substring(0, i);
        }
        // The child schema key is the Hash.mur32 value of "<parent>.<entry name>", so the same
        // parent and entry always give the same key.
        map.put("data_schema", Hash.mur32(parentEntityName + "." + entryProp.getName()));
        map.put("is_nullable", !entryProp.isEntryMustInput());
        // A display name containing 单据 is replaced by the fixed label 分录; any other display name
        // is used as it is.
        if(entryProp.getDisplayName().toString().contains("单据")){
            map.put("label","分录");
        }else{
            map.put("label", entryProp.getDisplayName().toString());
        }
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        IDataEntityType type = entryProp.getItemType();
        // If there is no selector for this property, nothing is added to dbRequires.
        Object value = requires.get(property);
        if (value != null) {
            if (value instanceof Map) {
                // A nested map, such as the one built from "entry.id", is expanded against the
                // entry item type.
                BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map) value);
            } else {
                // A bare entry name arrives as a non-map value. It is rejected with
                // IllegalArgumentException, and the message explains the "entry.field" form.
                String text = "分录“" + property + "”的取值不能仅指定分录名称，"
                        + "正确的设置格式是“" + property + ".分录字段名”，例如：" + property + ".id。";
                throw new IllegalArgumentException(text);
            }
        }
    }
}
