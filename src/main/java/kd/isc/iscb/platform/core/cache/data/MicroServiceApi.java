/*
 * Caches "isc_apic_mservice" records as MicroServiceApi wrappers registered with
 * CacheableObjectManager. The constructor reads the service type, cloud id, app id, service name
 * and method once, converting each through D.s, so those getters return values fixed at
 * construction. getInputs instead reads the "inputs" collection from the record on every call. The
 * static methods return either the wrapper or its raw record, by id or by number.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class MicroServiceApi implements ObjectSizeIgnored {
	private DynamicObject cfg;
	private String serviceType;
	private String cloudId;
	private String appId;
	private String serviceName;
	private String method;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<MicroServiceApi>(){

			@Override
			public String entityType() {
				return "isc_apic_mservice";
			}

			@Override
			public MicroServiceApi create(DynamicObject api) {
				return new MicroServiceApi(api);
			}

			@Override
			public Class<MicroServiceApi> target() {
				return MicroServiceApi.class;
			}
		});
	}

	/**
	 * Changes made to the record after construction do not reach these string fields, because each
	 * is read only here.
	 */
	private MicroServiceApi(DynamicObject cfg) {
		this.cfg = cfg;
		this.serviceType = D.s(cfg.get("service_type"));
		this.cloudId = D.s(cfg.get("cloudid"));
		this.appId = D.s(cfg.get("appid"));
		this.serviceName = D.s(cfg.get("service_name"));
		this.method = D.s(cfg.get("method"));
	}

	public DynamicObject getCfg() {
		return cfg;
	}

	public String getServiceType() {
		return serviceType;
	}

	public String getCloudId() {
		return cloudId;
	}

	public String getAppId() {
		return appId;
	}

	public String getServiceName() {
		return serviceName;
	}

	public String getMethod() {
		return method;
	}

	/**
	 * Read from the record on each call rather than held in a field of this wrapper.
	 */
	public DynamicObjectCollection getInputs() {
		return cfg.getDynamicObjectCollection("inputs");
	}

	public static MicroServiceApi getSchema(String number) {
		return CacheableObjectManager.getByNumber(MicroServiceApi.class, number);
	}

	public static MicroServiceApi getSchema(long id) {
		return CacheableObjectManager.get(MicroServiceApi.class, id);
	}

	public static DynamicObject getByNumber(String number) {
		return CacheableObjectManager.getByNumber(MicroServiceApi.class, number).cfg;
	}

	public static DynamicObject get(long id) {
		return CacheableObjectManager.get(MicroServiceApi.class, id).cfg;
	}
}
