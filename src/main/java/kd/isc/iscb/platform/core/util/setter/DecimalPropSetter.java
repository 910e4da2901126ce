/*
 * Inherits reads and schema building from FieldPropSetter and changes only the write, which passes
 * the incoming value through D.n before storing it on the object.
 */
package kd.isc.iscb.platform.core.util.setter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;
import kd.isc.iscb.util.dt.D;

public class DecimalPropSetter extends FieldPropSetter {

    public DecimalPropSetter(FieldProp fieldProp) {
        super(fieldProp);
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        object.set(property, D.n(value));
    }

}
