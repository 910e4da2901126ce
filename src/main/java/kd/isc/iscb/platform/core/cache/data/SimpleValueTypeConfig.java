/*
 * Caches "isc_type_simple_value" records through a factory registered in the static block. get
 * returns the record by id, getByNumber returns it by number, and getConfig gives it from an
 * instance already held.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class SimpleValueTypeConfig implements ObjectSizeIgnored{

    private DynamicObject cfg;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<SimpleValueTypeConfig>(){
			@Override
			public String entityType() {
				return "isc_type_simple_value";
			}

			@Override
			public SimpleValueTypeConfig create(DynamicObject cfg) {
				return new SimpleValueTypeConfig(cfg);
			}

			@Override
			public Class<SimpleValueTypeConfig> target() {
				return SimpleValueTypeConfig.class;
			}
		});
	}

	private SimpleValueTypeConfig(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public DynamicObject getConfig() {
		return cfg;
	}

	public static DynamicObject get(long id) {
		return CacheableObjectManager.get(SimpleValueTypeConfig.class, id).cfg;
	}

	public static DynamicObject getByNumber(String number) {
		// Returns null when the manager finds no entry for that number, instead of dereferencing
		// the wrapper.
		SimpleValueTypeConfig schema = CacheableObjectManager.getByNumber(SimpleValueTypeConfig.class, number);
		return schema == null ? null : schema.cfg;
	}
}
