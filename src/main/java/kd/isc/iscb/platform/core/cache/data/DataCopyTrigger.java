/*
 * Caches "isc_data_copy_trigger" records. The static block registers a factory with
 * CacheableObjectManager, and the static getters fetch the wrapper by id, number or filter and
 * return only its record. The first getter call initialises the class, so registration always
 * precedes the lookup.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class DataCopyTrigger implements ObjectSizeIgnored{

    private DynamicObject cfg;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<DataCopyTrigger>(){

			@Override
			public String entityType() {
				return "isc_data_copy_trigger";
			}

			@Override
			public DataCopyTrigger create(DynamicObject cfg) {
				return new DataCopyTrigger(cfg);
			}

			@Override
			public Class<DataCopyTrigger> target() {
				return DataCopyTrigger.class;
			}
		});
	}

	/**
	 * Stores the record unchanged and extracts nothing from it.
	 */
	private DataCopyTrigger(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject get(long id) {
		return CacheableObjectManager.get(DataCopyTrigger.class, id).cfg;
	}

	public static DynamicObject getByNumber(String number) {
		return CacheableObjectManager.getByNumber(DataCopyTrigger.class, number).cfg;
	}

	public static DynamicObject getByFilter(QFilter filter) {
		return CacheableObjectManager.getByFilter(DataCopyTrigger.class, filter).cfg;
	}

}
