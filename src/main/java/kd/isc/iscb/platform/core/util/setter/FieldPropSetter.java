/*
 * Default setter for plain field properties. Values are stored and read back unchanged under the
 * given property name, and the schema entry is derived from the FieldProp passed in.
 * DecimalPropSetter extends it and changes only the write.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.FieldProp;
import kd.isc.iscb.platform.core.util.CommonUtil;

public class FieldPropSetter implements Setter {

    /**
     * Private, so subclasses cannot reach it directly; within this class only setSchema reads it.
     */
    private FieldProp fieldProp;

    public FieldPropSetter(FieldProp fieldProp) {
        this.fieldProp = fieldProp;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        object.set(property, value);
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        Object val = obj.get(property);
        map.put(property, val);
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        map.put("is_primary_key", fieldProp.isPrimaryKey());
        map.put("is_nullable", !fieldProp.isMustInput());
        map.put("data_type", CommonUtil.formatDataType(fieldProp.getPropertyType().getSimpleName()));
        // An "id" field, matched in any letter case, gets a fixed label (分录id when its parent is
        // an entry type). It is also forced non-nullable, overriding the must-input flag set two
        // lines earlier.
        if ("id".equalsIgnoreCase(fieldProp.getName())) {
            map.put("label", "ID");
            if (fieldProp.getParent() instanceof EntryType)
                map.put("label", "分录id");
            map.put("is_nullable", Boolean.FALSE);
        } else
            map.put("label", fieldProp.getDisplayName() == null ? fieldProp.getName() : fieldProp.getDisplayName().toString());
    }

}
