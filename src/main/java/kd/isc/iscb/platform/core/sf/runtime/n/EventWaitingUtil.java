/*
 * Links the two sides of event waiting through two tables, both written with state W. waitFor
 * inserts a signal row for a waiting activity, and signal inserts one data row per received
 * record. Each then submits an EventWaitingJob for the hash code of the identifier; both sides
 * build that identifier through identifier(), so equal values give equal strings and hashes.
 * attachEvent and detachEvent add or remove the connector-side binding of an isc_sf_waiting_event
 * on its data source's db link.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.runtime.EventWaitingJob;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Event waiting of service flows: a waiting node leaves a row in t_isc_sf_waiting_signal, event data bound by
 * an isc_sf_waiting_event arrives in t_isc_sf_waiting_data; rows with the same identifier (the values of the
 * signal fields) are matched by EventWaitingJob, whose hash code is that of the identifier.
 */
public final class EventWaitingUtil {
	private static final String ENTITY = "isc_sf_waiting_event";

	private EventWaitingUtil() {
	}

	/** The requires (selected fields) of the node's selector_entry rows; dotted paths are entry fields. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> initRequiresMap(Map<String, Object> nodeItem) {
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		List<Map<String, Object>> entries = (List<Map<String, Object>>) nodeItem.get("selector_entry");
		if (entries != null) {
			for (Map<String, Object> entry : entries) {
				// Entries without a field are skipped.
				String field = D.s(entry.get("field"));
				if (field != null) {
					// A plain field is marked with 1; a dotted path is handed, split on dots, to
					// SQLUtil.addEntryProperty.
					if (field.indexOf('.') < 0) {
						requires.put(field, 1);
					} else {
						SQLUtil.addEntryProperty(requires, field.split("\\."));
					}
				}
			}
		}
		return requires;
	}

	public static void attachEvent(DynamicObject waitingEvent) {
		bind(waitingEvent, true);
	}

	public static void detachEvent(DynamicObject waitingEvent) {
		bind(waitingEvent, false);
	}

	/**
	 * Resolves the event's metadata schema to its full entity name and its data source's db link,
	 * then opens a connector connection there. It attaches or detaches the events for this event
	 * id with the ServiceFlowEventWaiting trigger type.
	 */
	@SuppressWarnings("unchecked")
	private static void bind(DynamicObject ev, boolean attach) {
		DynamicObject meta = MetaDataSchema.get(D.l(ev.get("meta_schema_id")));
		String entity = meta.getString("full_name");
		long dbLink = DataSource.get(meta.getLong("group_id")).getDbLink();
		long eventId = D.l(ev.getPkValue());
		EventBindingUtil.TriggerType type = EventBindingUtil.TriggerType.ServiceFlowEventWaiting;
		// The license flag pushed here is popped in the finally block, so it is removed even if
		// the connection or the binding fails.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", D.l(ev.get("service_flow_id"))));
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
			if (attach) {
				// requires_tag is parsed from JSON into the selected-field map, and events is
				// split on commas into the event names.
				Map<String, Object> requires = (Map<String, Object>) Json.toObject(ev.getString("requires_tag"));
				cn.getFactory().attachEvents(cn, iscHub, type, eventId, entity, ev.getString("events").split(","), requires);
			} else {
				cn.getFactory().detachEvents(cn, iscHub, type, eventId, entity);
			}
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/** Identifier of a list of signal values; the same on the waiting and on the data side. */
	static String identifier(List<?> values) {
		// Order matters: values [a, b] and [b, a] give different identifiers, and values that D.s
		// turns into the same text are treated as equal.
		List<String> list = new ArrayList<String>(values.size());
		for (Object v : values) {
			list.add(D.s(v));
		}
		return Json.toString(list);
	}

	/** Keeps event data received for an isc_sf_waiting_event and wakes the matching of each identifier. */
	@SuppressWarnings("unchecked")
	public static void signal(long regId, List<?> values) {
		DynamicObject ev = BusinessDataServiceHelper.loadSingle(regId, ENTITY);
		long flowId = D.l(ev.get("service_flow_id"));
		String node = ev.getString("node");
		// The signal fields pick, in this order, which values of each record form its identifier,
		// so they must line up with the values the waiting node evaluates for the two identifiers
		// to match.
		String[] fields = ev.getString("signal_fields").split(",");
		// A set holds the hashes, so each distinct identifier submits one job after all rows are
		// written, even when several records share it.
		Set<Integer> hashes = new LinkedHashSet<Integer>();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		String sql = "INSERT INTO t_isc_sf_waiting_data(fid,fservice_flow_id,fnode_id,fsignal_identifier,fhash_code,fdata,fdata_tag,fstate,fcreated_time,fmodified_time) VALUES(?,?,?,?,?,?,?,'W',?,?)";
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.INTEGER,
				Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP);
		// All inserts share one connection; jobs are submitted only after it is closed, so a
		// failing insert throws before any job starts.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			for (Object o : values) {
				// Each element of values must be a map, otherwise the cast fails.
				Map<String, Object> data = (Map<String, Object>) o;
				List<Object> signal = new ArrayList<Object>(fields.length);
				for (String f : fields) {
					signal.add(valueOf(data, f));
				}
				String identifier = identifier(signal);
				int hash = identifier.hashCode();
				String json = Json.toString(data);
				// fdata receives StringUtil.trim(json, 50), while fdata_tag receives the full
				// JSON.
				DbUtil.executeUpdate(cn, sql, Arrays.asList(IDService.get().genLongId(), flowId, node, identifier, hash,
						StringUtil.trim(json, 50), json, now, now), types);
				hashes.add(hash);
			}
		} finally {
			DbUtil.close(cn, true);
		}
		for (Integer hash : hashes) {
			JobEngine.submit(new EventWaitingJob(hash, "服务流程事件等待：" + hash));
		}
	}

	/**
	 * Walks the trimmed dotted path through nested maps; a missing key or a non-map step gives
	 * null. For example, "a.b" on {a:{b:5}} gives 5, and on {a:5} gives null.
	 */
	private static Object valueOf(Map<String, Object> data, String path) {
		Object v = data;
		for (String p : path.trim().split("\\.")) {
			v = v instanceof Map ? ((Map<?, ?>) v).get(p) : null;
		}
		return v;
	}

	/** Registers a waiting process (see EventWaitingApplication) and wakes the matching of its identifier. */
	static void waitFor(long flowId, long procInstId, String procNumber, String nodeId, String activityId,
			List<?> values) {
		String identifier = identifier(values);
		// The same string hash as signal computes for the data side is stored with the row and
		// given to the job.
		int hash = identifier.hashCode();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(cn,
					"INSERT INTO t_isc_sf_waiting_signal(fid,fservice_flow_id,fservice_process_id,fservice_process_number,fnode_id,factivity_id,fsignal_identifier,fhash_code,fstate,fcreated_time,fmodified_time) VALUES(?,?,?,?,?,?,?,?,'W',?,?)",
					Arrays.asList(IDService.get().genLongId(), flowId, procInstId, procNumber, nodeId, activityId,
							identifier, hash, now, now),
					Arrays.asList(Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
							Types.VARCHAR, Types.INTEGER, Types.TIMESTAMP, Types.TIMESTAMP));
		} finally {
			DbUtil.close(cn, true);
		}
		// The job is submitted after the connection is closed, so it is not reached if the insert
		// fails.
		JobEngine.submit(new EventWaitingJob(hash, "服务流程事件等待：" + procNumber));
	}
}
