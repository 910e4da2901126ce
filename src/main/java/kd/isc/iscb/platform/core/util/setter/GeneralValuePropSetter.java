/*
 * Fallback setter for any entity property. Values are written and read back unchanged, and the
 * schema holds only a label and a data type formatted from the property's Java type, with no
 * nullability or primary-key flags.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.isc.iscb.platform.core.util.CommonUtil;

public class GeneralValuePropSetter implements Setter {
    private IDataEntityProperty prop;

    public GeneralValuePropSetter(IDataEntityProperty prop) {
        this.prop = prop;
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
        // The raw property name is used as the label instead of a display name.
        map.put("label", prop.getName());
        map.put("data_type", CommonUtil.formatDataType(prop.getPropertyType().getSimpleName()));
    }
}
