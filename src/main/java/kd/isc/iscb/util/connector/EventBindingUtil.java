package kd.isc.iscb.util.connector;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.connector.server.e.GetTable;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Bindings of triggers to the events of a source entity, and the captured event data, kept in two tables of the
 * source connection (created when missing):
 * <ul>
 * <li>T_ISCB_CON_EVT_BND(fid, fisc_hub, fentity, ftrigger_type, ftrigger_id, fevents = comma-separated operation
 * keys, frequired_fields = JSON, fcreated_time)</li>
 * <li>T_ISCB_CON_EVT_QUE(fid = event id, fisc_hub, fentity, foperation, fboid, ftrigger_type, ftrigger_id, fdata =
 * JSON, ferror, fstate = R ready to push / S pushed / F failed, fcreated_time, fmodified_time; times in ms)</li>
 * </ul>
 */
public class EventBindingUtil {

	public enum TriggerType {
		DataCopyTrigger, EntityEventTrigger, ServiceFlowTrigger, APITrigger, ServiceFlowEventWaiting;

		/** the type of that name, or null */
		public static TriggerType get(String name) {
			for (TriggerType t : values())
				if (t.name().equalsIgnoreCase(name))
					return t;
			return null;
		}
	}

	static final String BND = "T_ISCB_CON_EVT_BND";
	static final String QUE = "T_ISCB_CON_EVT_QUE";
	private static final Set<String> CHECKED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/** binds the trigger to the events of the entity (replacing its former binding) */
	public static void saveEvents(Connection cn, String iscHub, String entity, TriggerType type, long triggerId, String[] events, Map<String, Object> requires) {
		deleteEvents(cn, iscHub, entity, type, triggerId);
		DbUtil.executeUpdate(cn, "INSERT INTO " + BND + " (fid, fisc_hub, fentity, ftrigger_type, ftrigger_id, fevents, frequired_fields, fcreated_time) VALUES (?,?,?,?,?,?,?,?)",
				Arrays.asList(newId(), iscHub, entity, type.name(), triggerId, String.join(",", events), requires == null ? null : Json.toString(requires), System.currentTimeMillis()),
				Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
	}

	public static void deleteEvents(Connection cn, String iscHub, String entity, TriggerType type, long triggerId) {
		ensureTables(cn);
		DbUtil.executeUpdate(cn, "DELETE FROM " + BND + " WHERE fisc_hub = ? AND fentity = ? AND ftrigger_type = ? AND ftrigger_id = ?",
				Arrays.asList(iscHub, entity, type.name(), triggerId), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
	}

	/** stores the data of one event for a trigger (state F when error is given, else R) and returns its id */
	public static String saveEventArgs(Connection cn, String entity, String operation, String boid, String iscHub, String triggerType, long triggerId, String data, String error) {
		ensureTables(cn);
		String id = newId();
		long now = System.currentTimeMillis();
		DbUtil.executeUpdate(cn, "INSERT INTO " + QUE + " (fid, fisc_hub, fentity, foperation, fboid, ftrigger_type, ftrigger_id, fdata, ferror, fstate, fcreated_time, fmodified_time) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)",
				Arrays.asList(id, iscHub, entity, operation, boid, triggerType, triggerId, data, error, error == null ? "R" : "F", now, now),
				Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.CLOB, Types.CLOB, Types.VARCHAR, Types.BIGINT, Types.BIGINT));
		return id;
	}

	/** sets the events back to R so that they are pushed again */
	public static void repush(Connection cn, List<Object> ids) {
		ensureTables(cn);
		List<List<Object>> rows = new ArrayList<List<Object>>(ids.size());
		for (Object id : ids)
			rows.add(Arrays.asList(System.currentTimeMillis(), D.s(id)));
		DbUtil.executeBatch(cn, "UPDATE " + QUE + " SET fstate = 'R', ferror = NULL, fmodified_time = ? WHERE fid = ?", rows, Arrays.asList(Types.BIGINT, Types.VARCHAR));
	}

	/** deletes the events older than keepDays (of one hub when iscHub is not null); returns how many */
	public static int removeLog(Connection cn, int keepDays, Object iscHub) {
		ensureTables(cn);
		long before = System.currentTimeMillis() - keepDays * 86400000L;
		if (iscHub == null)
			return DbUtil.executeUpdate(cn, "DELETE FROM " + QUE + " WHERE fcreated_time < ?", Arrays.asList(before), Arrays.asList(Types.BIGINT));
		return DbUtil.executeUpdate(cn, "DELETE FROM " + QUE + " WHERE fcreated_time < ? AND fisc_hub = ?", Arrays.asList(before, D.s(iscHub)), Arrays.asList(Types.BIGINT, Types.VARCHAR));
	}

	private static String newId() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	static void ensureTables(Connection cn) {
		try {
			DatabaseMetaData meta = cn.getMetaData();
			String key = meta.getURL() + "/" + meta.getUserName();
			if (CHECKED.contains(key))
				return;
			String catalog = cn.getCatalog();
			String schema = Table.getSchema(meta);
			String product = meta.getDatabaseProductName().toLowerCase(Locale.ENGLISH);
			String text = product.contains("oracle") ? "CLOB" : product.contains("microsoft") ? "NVARCHAR(MAX)" : "TEXT";
			String bigint = product.contains("oracle") ? "NUMBER(19)" : "BIGINT";
			String vc = product.contains("oracle") ? "VARCHAR2" : "VARCHAR";
			if (GetTable.getTableFields(meta, BND, catalog, schema).isEmpty())
				DbUtil.executeUpdate(cn, "CREATE TABLE " + BND + " (fid " + vc + "(36) NOT NULL PRIMARY KEY, fisc_hub " + vc + "(64), fentity " + vc + "(200), ftrigger_type " + vc
						+ "(50), ftrigger_id " + bigint + ", fevents " + vc + "(2000), frequired_fields " + text + ", fcreated_time " + bigint + ")");
			if (GetTable.getTableFields(meta, QUE, catalog, schema).isEmpty())
				DbUtil.executeUpdate(cn, "CREATE TABLE " + QUE + " (fid " + vc + "(36) NOT NULL PRIMARY KEY, fisc_hub " + vc + "(64), fentity " + vc + "(200), foperation " + vc
						+ "(100), fboid " + vc + "(200), ftrigger_type " + vc + "(50), ftrigger_id " + bigint + ", fdata " + text + ", ferror " + text + ", fstate " + vc
						+ "(1), fcreated_time " + bigint + ", fmodified_time " + bigint + ")");
			CHECKED.add(key);
		} catch (SQLException e) {
			throw new IscBizException("检查事件绑定表失败：" + e.getMessage(), e);
		}
	}
}
