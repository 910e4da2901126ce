/*
 * Cached identity of an API caller, holding only its id and number. Instances are created from
 * isc_apic_caller records by the factory registered on class load and are looked up by number.
 */
package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class IscApiCaller implements ObjectSizeIgnored {

	private String number;// 调用者编码
	private long id;

	static {
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<IscApiCaller>() {

			@Override
			public String entityType() {
				return "isc_apic_caller";
			}

			@Override
			public IscApiCaller create(DynamicObject cfg) {
				long id = cfg.getLong("id");
				String number = cfg.getString("number");
				return new IscApiCaller(id, number);
			}

			@Override
			public Class<IscApiCaller> target() {
				return IscApiCaller.class;
			}
		});
	}

	public long getId() {
		return this.id;
	}

	public String getNumber() {
		return this.number;
	}

	/**
	 * Looks up through the cache manager by caller number; this class offers no lookup by id.
	 */
	public static IscApiCaller get(String number) {
		return CacheableObjectManager.getByNumber(IscApiCaller.class, number);
	}

	/**
	 * Private, so the registered factory is the only way to create instances.
	 */
	private IscApiCaller(long id, String number) {
		this.id = id;
		this.number = number;
	}

}
