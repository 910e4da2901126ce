/*
 * syncMetaList makes two passes over one connector connection. It first finds or creates a basic
 * isc_metadata_schema record for every metadata name the data source lists, then loads each record
 * and fills in its detailed definition, counting per-object failures instead of stopping. Progress
 * goes to the job's counters and to one isc_sync_meta_log record, saved with state R at the start
 * and S, T or F at the end. syncMetaSchema can also refresh a single object with its own
 * connection. The connector may return several definitions: the first updates the object itself,
 * and the rest are matched by full name in the same group or created.
 */
package kd.isc.iscb.platform.core.meta;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 从数据源同步集成对象 (isc_metadata_schema): 先按元数据列表建立基本记录, 再从连接器取各对象的详细定义.
 */
public final class MetaSchemaUtil {
	private static final String ENTITY = "isc_metadata_schema";
	private static final String LOG = "isc_sync_meta_log";

	private MetaSchemaUtil() {
	}

	public static void syncMetaList(SyncMetaJob job) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject(LOG);
		log.set("data_source", job.getDataSource());
		log.set("create_time", now());
		saveLog(log, "R", "正在同步...");
		try {
			DynamicObject ds = BusinessDataServiceHelper.loadSingle(job.getDataSource(), "isc_data_source");
			// The connection is closed in the finally block however either pass ends.
			ConnectionWrapper cn = ConnectionManager.getConnection(ds.getLong("dblink_id"));
			try {
				Map<String, MetaType> metas = ConnectionManager.getMetaList(cn);
				job.setTotal(metas.size());
				List<Object> ids = new ArrayList<Object>(metas.size());
				for (Map.Entry<String, MetaType> e : metas.entrySet()) {
					// Cancellation is checked before every object in both passes; a
					// TaskCancelException is rethrown, logged as T and never counted as a failure.
					SignalManager.checkCancelSignal();
					ids.add(syncMetaBasic(ds, e));
					job.incBasics();
				}
				int failed = 0;
				for (Object id : ids) {
					SignalManager.checkCancelSignal();
					try {
						syncMetaSchema(cn, BusinessDataServiceHelper.loadSingle(id, ENTITY));
						job.incSuccess();
					} catch (TaskCancelException e) {
						throw e;
					} catch (Exception e) {
						// Any other exception from one object's detail sync counts as failed and
						// the loop goes on; the exception itself is not recorded.
						job.incFailed();
						failed++;
					}
				}
				saveLog(log, "S", "同步完成，共" + ids.size() + "个，失败" + failed + "个。");
			} finally {
				cn.close();
			}
		} catch (TaskCancelException e) {
			saveLog(log, "T", "任务已取消");
			throw e;
		} catch (RuntimeException e) {
			// Other runtime errors end the run: the log gets state F with the cascaded message
			// trimmed to 200 characters, and the exception is rethrown.
			saveLog(log, "F", StringUtil.trim(StringUtil.getCascadeMessage(e), 200));
			throw e;
		}
	}

	/**
	 * 数据源中该元数据的集成对象 ID, 不存在时新建基本记录
	 */
	public static Object syncMetaBasic(DynamicObject dataSource, Map.Entry<String, MetaType> entry) {
		String fullName = entry.getKey();
		// Records are matched by data source and full name, so running the sync again reuses
		// existing records instead of adding duplicates.
		DynamicObject meta = find(dataSource.getPkValue(), fullName);
		if (meta == null) {
			meta = BusinessDataServiceHelper.newDynamicObject(ENTITY);
			meta.set("group", dataSource.getPkValue());
			meta.set("full_name", fullName);
			// A full name containing a dot gets a Hash.mur32 value as its number; other names are
			// used as their own number.
			meta.set("number", fullName.contains(".") ? Hash.mur32(fullName) : fullName);
			meta.set("name", StringUtil.trim(fullName, 50));
			meta.set("type", entry.getValue().name());
			SaveServiceHelper.save(new DynamicObject[] { meta });
		}
		return meta.getPkValue();
	}

	/**
	 * 从连接器取集成对象的详细定义 (属性, 操作, 事件, 常量, 参数, 返回值) 并保存, 包括其下级对象
	 */
	public static void syncMetaSchema(Object metaSchemaId) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaSchemaId, ENTITY);
		DynamicObject ds = BusinessDataServiceHelper.loadSingle(meta.get("group_id"), "isc_data_source");
		ConnectionWrapper cn = ConnectionManager.getConnection(ds.getLong("dblink_id"));
		try {
			syncMetaSchema(cn, meta);
		} finally {
			cn.close();
		}
	}

	private static void syncMetaSchema(ConnectionWrapper cn, DynamicObject meta) {
		String fullName = meta.getString("full_name");
		List<Map<String, Object>> infos;
		// The stored type picks the connector call. TABLE, VIEW and ENUM yield one definition,
		// ENTITY, SERVICE and EVT_RSC a list, and any other type cannot be synced alone.
		switch (MetaType.valueOf(meta.getString("type"))) {
		case ENTITY:
			infos = ConnectionManager.getEntity(cn, fullName);
			break;
		case TABLE:
		case VIEW:
			infos = Collections.singletonList(ConnectionManager.getTableInfo(cn, fullName));
			break;
		case ENUM:
			infos = Collections.singletonList(ConnectionManager.getEnum(cn, fullName));
			break;
		case SERVICE:
			infos = ConnectionManager.getServiceX(cn, fullName);
			break;
		case EVT_RSC:
			infos = ConnectionManager.getEventSrc(cn, fullName);
			break;
		default:
			throw new IscBizException("集成对象" + fullName + "的类型" + meta.getString("type") + "不能单独同步。");
		}
		Object group = meta.get("group_id");
		for (int i = 0; i < infos.size(); i++) {
			Map<String, Object> info = infos.get(i);
			// The first definition updates the record passed in; later ones are looked up by their
			// own full name in the same group, and a new record is made for any that is missing.
			DynamicObject target = i == 0 ? meta : find(group, D.s(info.get("full_name")));
			if (target == null) {
				target = BusinessDataServiceHelper.newDynamicObject(ENTITY);
				target.set("group", group);
			}
			fill(target, info);
			SaveServiceHelper.save(new DynamicObject[] { target });
		}
	}

	private static void fill(DynamicObject meta, Map<String, Object> info) {
		// number now comes from the definition's name and replaces the value set by syncMetaBasic.
		meta.set("number", info.get("name"));
		meta.set("full_name", info.get("full_name"));
		meta.set("type", info.get("type"));
		meta.set("name", StringUtil.trim(D.s(info.get("title")), 50));
		meta.set("table_name", info.get("table_name"));
		// remark is written only when the entity defines that property, trimmed to 255 characters.
		if (meta.containsProperty("remark")) {
			meta.set("remark", StringUtil.trim(D.s(info.get("remark")), 255));
		}
		// Every EntrySetter value, in enum order, receives the same record and info map.
		for (EntrySetter setter : EntrySetter.values()) {
			setter.init(meta, info);
		}
	}

	private static DynamicObject find(Object group, String fullName) {
		QFilter filter = new QFilter("group", "=", group).and("full_name", "=", fullName);
		// Only ids are loaded by the query; the first match is then loaded in full and any further
		// matches are ignored.
		DynamicObject[] found = BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[] { filter });
		return found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), ENTITY);
	}

	/**
	 * Each call saves the same log object again with a new state, message and modification time.
	 */
	private static void saveLog(DynamicObject log, String state, String message) {
		log.set("state", state);
		log.set("message", message);
		log.set("modify_time", now());
		SaveServiceHelper.save(new DynamicObject[] { log });
	}

	private static Timestamp now() {
		return new Timestamp(System.currentTimeMillis());
	}
}
