/*
 * Wraps a configuration record of entity type isc_user_defined_event and makes it retrievable
 * through CacheableObjectManager by number or by id. A static initializer registers the factory
 * that builds instances from records.
 */
package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.CacheableObjectFactory;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.misc.mem.ObjectSizeIgnored;

public class UserDefinedEvent implements ObjectSizeIgnored{
	private DynamicObject cfg;
	public UserDefinedEvent(DynamicObject obj){
		this.cfg = obj;
	}
	
	static {
		// Runs when the class is initialized, which calling either getSchema triggers, so the
		// factory is registered before the first lookup.
		CacheableObjectManager.registerFactory(new CacheableObjectFactory<UserDefinedEvent>() {
			@Override
			public String entityType() {
				return "isc_user_defined_event";
			}

			@Override
			public UserDefinedEvent create(DynamicObject cfg) {
				return new UserDefinedEvent(cfg);
			}

			@Override
			public Class<UserDefinedEvent> target() {
				return UserDefinedEvent.class;
			}
		});
	}
	
	public DynamicObject getCfg() {
		return cfg;
	}
	
	
	public static UserDefinedEvent getSchema(String number) {
		return CacheableObjectManager.getByNumber(UserDefinedEvent.class, number);
	}

	public static UserDefinedEvent getSchema(long id) {
		return CacheableObjectManager.get(UserDefinedEvent.class, id);
	}
	
	
}
