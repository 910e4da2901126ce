/*
 * Registers and removes event bindings for an entity on a connection. attachEvents normalizes the
 * event names, saves the bindings through EventBindingUtil, re-initializes EventBindingCache for
 * the current account from the same connection, registers the events and clears the request's
 * event cache. detachEvents runs the same sequence with delete and unregister. The cache is
 * re-initialized only after the save or delete on that connection.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.connector.EventBindingCache;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;

public class EventUtil {
	public static final String SELF = "{self}";

	public static void attachEvents(Connection cn, String iscHub, EventBindingUtil.TriggerType hub_self_api, long trigger_id, String triggerEntity, String[] events, Map<String, Object> requires) {
		RequestContext rc = RequestContext.get();
		String[] newEvents = convertEvents(events);
		EventBindingUtil.saveEvents(cn, iscHub, triggerEntity, hub_self_api, trigger_id, newEvents, requires);
		EventBindingCache.init(rc.getAccountId(), cn);
		EventRegister.register(triggerEntity, newEvents);
		CacheManager.removeEventCache(rc);
	}
	public static void detachEvents(Connection cn, String iscHub, EventBindingUtil.TriggerType hub_self_api, long trigger_id, String triggerEntity) {
		RequestContext rc = RequestContext.get();
		EventBindingUtil.deleteEvents(cn, iscHub, triggerEntity, hub_self_api, trigger_id);
		EventBindingCache.init(rc.getAccountId(), cn);
		EventRegister.unRegister(cn, triggerEntity);
		CacheManager.removeEventCache(rc);
	}
	
	/**
	 * Folds "_UPDATE" and "_INSERT" into one "save" entry and drops entries that D.s turns into
	 * null. The HashSet removes duplicates but does not keep input order:
	 * {"_INSERT","_UPDATE","audit"} becomes {"save","audit"} in any order.
	 */
	private static String[] convertEvents(String[] events) {
		Set<String> set = new HashSet<String>();
		for (String e : events) {
			String evt = D.s(e);
			if ("_UPDATE".equals(evt) || "_INSERT".equals(evt)) {
				set.add("save");
			} else if (evt != null) {
				set.add(evt);
			}
		}
		return set.toArray(new String[0]);
	}
}
