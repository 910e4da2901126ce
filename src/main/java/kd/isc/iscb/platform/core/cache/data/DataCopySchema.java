/*
 * Caches "isc_data_copy" records. The static block registers a factory with
 * CacheableObjectManager, and the static getters fetch the wrapper by id, number or filter and
 * return its raw record. The first call to any getter loads the class, so the factory is
 * registered before that lookup runs.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class DataCopySchema implements ObjectSizeIgnored{

    private DynamicObject cfg;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataCopySchema>(){

			@Override
			public String entityType() {
				return "isc_data_copy";
			}

			@Override
			public DataCopySchema create(DynamicObject cfg) {
				return new DataCopySchema(cfg);
			}

			@Override
			public Class<DataCopySchema> target() {
				return DataCopySchema.class;
			}
		});
	}

	/**
	 * Keeps the record as given, with no field read, copied or changed.
	 */
	private DataCopySchema(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject get(long id) {
		return CacheableObjectManager.get(DataCopySchema.class, id).cfg;
	}

	public static DynamicObject getByNumber(String number) {
		return CacheableObjectManager.getByNumber(DataCopySchema.class, number).cfg;
	}

	public static DynamicObject getByFilter(QFilter filter) {
		return CacheableObjectManager.getByFilter(DataCopySchema.class, filter).cfg;
	}

}
