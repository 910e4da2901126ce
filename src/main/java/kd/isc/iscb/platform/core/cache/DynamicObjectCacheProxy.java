/*
 * Thin lookups through BusinessDataServiceHelper's own cache. They return one DynamicObject by id,
 * by number or by filters, and treat more than one match as an error.
 */
package kd.isc.iscb.platform.core.cache;

import java.util.Arrays;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectCacheProxy {
    public static DynamicObject getById(Object id, String entity) {
        return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
    }

    public static DynamicObject getByNumber(String entity, String number) {
        QFilter filter = new QFilter("number", "=", number);
        return getByFilter(entity, filter);
    }

    public static DynamicObject getByFilter(String entity, QFilter... filter) {
        Map<?, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(entity, filter);
        // No match returns null, and exactly one match returns that object. Several matches throw,
        // with the filters listed in the message.
        switch (map.size()) {
            case 0:
                return null;
            case 1:
                return map.values().iterator().next();
            default:
                throw new IllegalArgumentException("通过条件（" + Arrays.toString(filter) + "）获取到多个类型为（" + entity + "）的动态对象！");
        }
    }
}
