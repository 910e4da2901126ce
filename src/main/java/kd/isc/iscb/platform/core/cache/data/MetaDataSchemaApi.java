/*
 * Caches "isc_apic_by_meta_schema" records for lookup by id or number. getSchema returns the
 * wrapper itself, while get and getByNumber return the wrapped record. Calling any of these loads
 * the class, which registers its factory with CacheableObjectManager before the lookup.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class MetaDataSchemaApi implements ObjectSizeIgnored {
	private DynamicObject cfg;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<MetaDataSchemaApi>(){

			@Override
			public String entityType() {
				return "isc_apic_by_meta_schema";
			}

			@Override
			public MetaDataSchemaApi create(DynamicObject api) {
				return new MetaDataSchemaApi(api);
			}

			@Override
			public Class<MetaDataSchemaApi> target() {
				return MetaDataSchemaApi.class;
			}
		});
	}

	/**
	 * Stores the record unchanged; this wrapper derives no fields from it.
	 */
	private MetaDataSchemaApi(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static MetaDataSchemaApi getSchema(String number) {
		return CacheableObjectManager.getByNumber(MetaDataSchemaApi.class, number);
	}

	public static MetaDataSchemaApi getSchema(long id) {
		return CacheableObjectManager.get(MetaDataSchemaApi.class, id);
	}

	public static DynamicObject getByNumber(String number) {
		return CacheableObjectManager.getByNumber(MetaDataSchemaApi.class, number).cfg;
	}

	public static DynamicObject get(long id) {
		return CacheableObjectManager.get(MetaDataSchemaApi.class, id).cfg;
	}
}
