/*
 * Lets scripts read and write properties of DynamicObject values: reads go through
 * DynamicObjectContext.get, and writes call DynamicObject.set.
 */
package kd.isc.iscb.platform.core.fn.ext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.webapi.DynamicObjectContext;
import kd.isc.iscb.util.script.core.PropertyAccessor;

public class DynamicObjectPropertyAccessor implements PropertyAccessor {

    @Override
    public Class<?> targetClass() {
        return DynamicObject.class;
    }

    @Override
    public Object get(Object tar, String property) {
        return DynamicObjectContext.get((DynamicObject) tar, property);
    }

    @Override
    public Object set(Object tar, String name, Object value) {
        DynamicObject obj = (DynamicObject) tar;
        obj.set(name, value);
        // Returning the assigned value lets an assignment in the script evaluate to it.
        return value;
    }

}
