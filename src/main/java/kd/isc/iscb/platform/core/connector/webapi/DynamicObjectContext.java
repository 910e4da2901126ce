/*
 * Exposes a DynamicObject's properties to scripts as a read-only Context. A name the entity type
 * does not declare yields null. A nested DynamicObject comes back wrapped in another
 * DynamicObjectContext, and a collection comes back as a list of such wrappers, so scripts can
 * walk object graphs by property name. Locale values are turned into their string form.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.isc.iscb.util.script.context.Context;

public class DynamicObjectContext implements Context {
    private DynamicObject obj;

    public DynamicObjectContext(DynamicObject obj) {
        this.obj = obj;
    }

    @Override
    public Object get(String property) {
       return get(obj, property);
    }

    /**
     * The declared property set is checked first, so an unknown name returns null instead of
     * reaching cfg.get.
     */
    public static Object get(DynamicObject cfg, String property) {
        if (cfg.getDataEntityType().getProperties().containsKey(property)) {
            return wrapValue(cfg.get(property));
        } else {
            return null;
        }
    }

    private static Object wrapValue(Object value) {
        if (value instanceof DynamicObject) {
            return new DynamicObjectContext((DynamicObject) value);
        } else if (value instanceof DynamicObjectCollection) {
            return toList((DynamicObjectCollection) value);
        } else if (value instanceof OrmLocaleValue) {
            return value.toString();
        } else {
            return value;
        }
    }

    /**
     * Each element is wrapped so a script can step into collection rows the same way as into a
     * single object.
     */
    private static Object toList(DynamicObjectCollection collection) {
        List<Object> list = new ArrayList<Object>(collection.size());
        for (DynamicObject e : collection) {
            list.add(new DynamicObjectContext(e));
        }
        return list;
    }

    @Override
    public boolean set(String property, Object value) {
        return false;
    }

    @Override
    public boolean contains(String property) {
        return obj.getDataEntityType().getProperties().containsKey(property);
    }

    public DynamicObject getDynamicObject() {
        return obj;
    }
}
