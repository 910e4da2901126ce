/*
 * Caches isc_data_comp definitions through CacheableObjectManager, wrapping each record in a
 * DataCompSchema. The static block registers the factory when the class is initialized, which
 * happens before the body of get first runs, so the factory is in place before the first lookup.
 * get looks up the cached entry by id and returns the wrapped record.
 */
package kd.isc.iscb.platform.core.datacomp.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class DataCompSchema implements ObjectSizeIgnored {
    private DynamicObject cfg;

    private DataCompSchema(DynamicObject cfg) {
        this.cfg = cfg;
    }

    public static DynamicObject get(long id) {
        return ((DataCompSchema) CacheableObjectManager.get(DataCompSchema.class, id)).cfg;
    }

    static {
        CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataCompSchema>() {

            // The entity type whose records this factory wraps into DataCompSchema objects.
            public String entityType() {
                return "isc_data_comp";
            }

            public DataCompSchema create(DynamicObject cfg) {
                return new DataCompSchema(cfg);
            }

            public Class<DataCompSchema> target() {
                return DataCompSchema.class;
            }
        });

    }

}
