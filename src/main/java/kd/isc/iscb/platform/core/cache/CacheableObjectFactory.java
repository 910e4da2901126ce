/*
 * Contract a type registers with CacheableObjectManager: which entity to load, which class it
 * builds, and how to build one from a DynamicObject.
 */
package kd.isc.iscb.platform.core.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public interface CacheableObjectFactory<T extends ObjectSizeIgnored> {
    String entityType();

    T create(DynamicObject dynamicObject);

    Class<T> target();

    default String getDynamicObjectSelector() {
        return null;
    }

}
