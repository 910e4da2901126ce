/*
 * Holds a record of entity type isc_apic_by_vc and offers lookups by id, number or query filter
 * through CacheableObjectManager. Each lookup returns the raw record, not the wrapper.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class ValueConversionRuleApiObj implements ObjectSizeIgnored{
	private DynamicObject cfg;
	
	/**
	 * Private, so instances come only from the factory registered below.
	 */
	private ValueConversionRuleApiObj(DynamicObject cfg) {
		this.cfg = cfg;
	}
	
	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ValueConversionRuleApiObj>() {
			@Override
			public String entityType() {
				return "isc_apic_by_vc";
			}

			@Override
			public ValueConversionRuleApiObj create(DynamicObject cfg) {
				return new ValueConversionRuleApiObj(cfg);
			}

			@Override
			public Class<ValueConversionRuleApiObj> target() {
				return ValueConversionRuleApiObj.class;
			}
		});
	}
	
	/**
	 * Each static getter unwraps cfg from the managed instance. Calling any of them initializes
	 * the class, which registers the factory first.
	 */
	public static DynamicObject get(long id) {
		return CacheableObjectManager.get(ValueConversionRuleApiObj.class, id).cfg;
	}
	
	public static DynamicObject getByNumber(String number) {
		return CacheableObjectManager.getByNumber(ValueConversionRuleApiObj.class, number).cfg;
	}
	
	public static DynamicObject getByFilter(QFilter filter) {
		return CacheableObjectManager.getByFilter(ValueConversionRuleApiObj.class, filter).cfg;
	}

}
