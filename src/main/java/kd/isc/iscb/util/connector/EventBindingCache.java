/*
 * Keeps an in-memory, per-account index from entity name to the trigger bindings read from the
 * binding table, and answers which bindings listen to a given operation. get loads an account on
 * first use through init. init makes sure the tables exist, reads every binding row and replaces
 * the account's whole map at once. Nothing here evicts an entry, so calling init again is how
 * changed bindings get picked up.
 */
package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

/** The event bindings of each account (see {@link EventBindingUtil}), by entity. */
public class EventBindingCache {

	/**
	 * Keyed by account id; each inner HashMap is fully built before it is put here and is only
	 * read afterwards.
	 */
	private static final Map<String, Map<String, List<EventArgs>>> CACHE = new ConcurrentHashMap<String, Map<String, List<EventArgs>>>();

	/** (re)loads the bindings of the account from the connection */
	public static void init(String accountId, Connection cn) {
		EventBindingUtil.ensureTables(cn);
		Map<String, List<EventArgs>> map = new HashMap<String, List<EventArgs>>();
		List<DataRow> rows = DbUtil.executeList(cn, "SELECT fisc_hub, fentity, ftrigger_type, ftrigger_id, fevents, frequired_fields FROM " + EventBindingUtil.BND,
				Collections.emptyList(), Collections.emptyList());
		// Rows are grouped by fentity, so several triggers on one entity share a list.
		for (DataRow row : rows) {
			String entity = D.s(row.get("fentity"));
			List<EventArgs> list = map.get(entity);
			if (list == null)
				map.put(entity, list = new ArrayList<EventArgs>());
			list.add(new EventArgs(row));
		}
		// The account's map is replaced in a single put, so readers see either the old set or the
		// new one.
		CACHE.put(accountId, map);
	}

	/** the triggers bound to the operation of the entity (loading the account's bindings first when needed) */
	public static List<EventArgs> get(String accountId, Connection cn, String entity, String operation) {
		// The first request for an account pays for loading its bindings through cn.
		if (!CACHE.containsKey(accountId))
			init(accountId, cn);
		// A new list is built on each call, so callers may change it without touching the cache.
		List<EventArgs> result = new ArrayList<EventArgs>();
		List<EventArgs> list = CACHE.get(accountId).get(entity);
		// Matching is an exact set lookup on trimmed operation keys, so "save" does not match
		// "Save", and an entity with no bindings yields an empty list.
		if (list != null)
			for (EventArgs a : list)
				if (a.events.contains(operation))
					result.add(a);
		return result;
	}

	/**
	 * One binding row: the hub, the trigger type and id, the set of operation keys it listens to,
	 * and its required fields.
	 */
	public static class EventArgs {
		private final String iscHub;
		private final String triggerType;
		private final long triggerId;
		private final Set<String> events = new HashSet<String>();
		private final Map<String, Object> requiredFields;

		@SuppressWarnings("unchecked")
		EventArgs(DataRow row) {
			iscHub = D.s(row.get("fisc_hub"));
			triggerType = D.s(row.get("ftrigger_type"));
			triggerId = D.l(row.get("ftrigger_id"));
			String evts = D.s(row.get("fevents"));
			// fevents is split on commas and each key trimmed, e.g. "save, submit" gives {save,
			// submit}.
			if (evts != null)
				for (String e : evts.split(","))
					events.add(e.trim());
			String req = D.s(row.get("frequired_fields"));
			// frequired_fields is parsed as JSON and cast to a map; when the column is null the
			// field stays null.
			requiredFields = req == null ? null : (Map<String, Object>) Json.toObject(req);
		}

		public String getIscHub() {
			return iscHub;
		}

		public String getTriggerType() {
			return triggerType;
		}

		public long getTriggerId() {
			return triggerId;
		}

		/** the fields the trigger needs, null when it needs all */
		public Map<String, Object> getRequiredFields() {
			return requiredFields;
		}
	}
}
