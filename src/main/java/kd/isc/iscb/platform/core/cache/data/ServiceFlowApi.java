/*
 * Caches "isc_apic_by_sf" records through a factory registered with CacheableObjectManager when
 * the class loads. Both static getters fetch the wrapper, by number or by id, and return only its
 * stored record.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class ServiceFlowApi implements ObjectSizeIgnored {
	private DynamicObject cfg;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<ServiceFlowApi>(){

			@Override
			public String entityType() {
				return "isc_apic_by_sf";
			}

			@Override
			public ServiceFlowApi create(DynamicObject api) {
				return new ServiceFlowApi(api);
			}

			@Override
			public Class<ServiceFlowApi> target() {
				return ServiceFlowApi.class;
			}
		});
	}

	/**
	 * Keeps the record unchanged; nothing else is derived from it.
	 */
	private ServiceFlowApi(DynamicObject cfg) {
		this.cfg = cfg;
	}

	public static DynamicObject getByNumber(String number) {
		return CacheableObjectManager.getByNumber(ServiceFlowApi.class, number).cfg;
	}

	public static DynamicObject get(long id) {
		return CacheableObjectManager.get(ServiceFlowApi.class, id).cfg;
	}
}
