/*
 * Bridges a date-time entity property and plain maps. Writes pass the incoming value through D.t
 * before storing it, reads copy the stored value unchanged, and the schema entry comes from the
 * DateTimeProp given to the constructor.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;

public class DateTimePropSetter implements Setter {

    /**
     * Only setSchema reads this metadata; the read and write methods work from the property name
     * argument instead.
     */
    private DateTimeProp dTimeProp;

    public DateTimePropSetter(DateTimeProp dTimeProp) {
        this.dTimeProp = dTimeProp;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        object.set(property, D.t(value));
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        Object val = obj.get(property);
        map.put(property, val);
    }

    @Override
    public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
        map.put("is_primary_key", dTimeProp.isPrimaryKey());
        // Nullability is the inverse of the must-input flag, so a required date becomes
        // is_nullable false.
        map.put("is_nullable", !dTimeProp.isMustInput());
        map.put("data_type", CommonUtil.formatDataType(dTimeProp.getPropertyType().getSimpleName()));
        map.put("label", dTimeProp.getDisplayName() == null ? dTimeProp.getName() : dTimeProp.getDisplayName().toString());
    }
}
