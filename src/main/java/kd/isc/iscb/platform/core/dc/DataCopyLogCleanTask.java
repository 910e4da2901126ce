/*
 * A scheduled task that deletes old log rows from the integration database in batches. execute
 * runs a fixed sequence of steps: event-trigger logs through EventBindingUtil, operation logs
 * older than 30 days, the other registered log tables, finished process instances, EAS link
 * trigger logs, and trace records older than 3 days. For each table, rows whose time column is
 * before a cutoff are found a batch of fid values at a time. If Elasticsearch is enabled the rows
 * are copied there first, then dependent rows and main rows are deleted and each batch is
 * committed. Most steps catch and log their own exceptions, so one failing step does not stop the
 * later ones.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.log.es.EsLogUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

/**
 * 数据复制日志自动清理任务
*/
public class DataCopyLogCleanTask extends AbstractTask {
	private static final String FSTART_TIME = "fstart_time";
	private static final String FCREATETIME = "fcreatetime";
	private static final String FMODIFYTIME = "FMODIFYTIME";
	private static final String FUPDATED_TIME = "fupdated_time";
	private static final String FEND_TIME = "fend_time";
	private static final String FMODIFIED_TIME = "fmodified_time";
	private static final String FRECEIVED_TIME = "freceived_time";
	private static final String FPUBLISHED_TIME = "fpublished_time";
	private static final String FCREATED_TIME = "fcreated_time";
	private static final String FTIME = "ftime";
	private static Log logger = LogFactory.getLog(DataCopyLogCleanTask.class);
	/**
	 * Batch size used by loopDeleteLog; deleteTop500 also uses it only as initial list capacity,
	 * because process instances use getDeleteSize instead.
	 */
	private static int DELETE_BATCH_SIZE = 500;
	/**
	 * Maps a physical table to a pair of (time column compared with the cutoff, entity name passed
	 * to EsLogUtil for migration); LinkedHashMap keeps innerRemoveLogs deleting in registration
	 * order.
	 */
	private static Map<String, Pair<String, String>> logTables = new LinkedHashMap<String, Pair<String, String>>();
	/**
	 * Tables whose companion "_l" rows are deleted before the main rows in each batch.
	 */
	private static Set<String> needDelMultiTable = new HashSet<String>();
	private static final String T_ISC_DATA_COPY_EXECUTION = "t_isc_data_copy_execution";
	/**
	 * Child table of the execution table whose rows deleteTop500 removes by the same fid list
	 * before the execution rows.
	 */
	private static final String T_ISC_DC_EXECUTION_PARAMS = "t_isc_dc_execution_params";
	
	static {
		// The operation log, trace tree and process instance entries are skipped by
		// innerRemoveLogs and cleaned by their own methods with other cutoffs or filters.
		logTables.put("t_iscb_bill_log_relation", new Pair<String, String>(FTIME,"isc_bill_log_relation"));
		logTables.put("t_isc_data_copy_exec_log", new Pair<String, String>(FCREATED_TIME,"isc_data_copy_exec_log"));
		logTables.put("t_iscb_mq_data_published", new Pair<String, String>(FPUBLISHED_TIME,"isc_mq_data_published"));
		logTables.put("t_iscb_mq_data_received", new Pair<String, String>(FRECEIVED_TIME,"isc_mq_data_received"));
		logTables.put("t_iscb_biz_execution", new Pair<String, String>(FCREATED_TIME,"isc_mq_bill_data_task"));
		logTables.put("t_isc_sf_proc_log", new Pair<String, String>(FCREATED_TIME,"isc_sf_proc_log"));
		logTables.put("t_isc_sf_proc_inst", new Pair<String, String>(FMODIFIED_TIME,"isc_sf_proc_inst"));
		logTables.put("T_ISCB_DATA_TS_LOG", new Pair<String, String>(FTIME,"isc_data_ts_log"));
		logTables.put("t_iscb_apic_log", new Pair<String, String>(FEND_TIME,"isc_apic_log"));
		logTables.put("t_isc_call_api_log", new Pair<String, String>(FEND_TIME,"isc_call_api_log"));
		logTables.put("t_isc_attach_log", new Pair<String, String>(FUPDATED_TIME,"isc_attachment_log"));
		logTables.put(T_ISC_DATA_COPY_EXECUTION, new Pair<String, String>(FMODIFYTIME,"isc_data_copy_execution"));
		logTables.put("t_isc_data_copy_taskstage", new Pair<String, String>(FMODIFYTIME,"isc_data_copy_taskstage"));
		logTables.put("t_isc_job_inst", new Pair<String, String>(FMODIFIED_TIME,"isc_job_inst"));
		logTables.put("t_isc_mq_starter_log", new Pair<String, String>(FRECEIVED_TIME,"isc_mq_starter_log"));
		logTables.put("t_isc_data_comp_exe_det", new Pair<String, String>(FCREATETIME,"isc_data_comp_exe_det"));

		//跟踪记录
		logTables.put("t_iscb_biz_trace_tree", new Pair<String, String>(FSTART_TIME,"isc_biz_trace"));

		//人人协同
		logTables.put("t_isc_sf_waiting_data", new Pair<String, String>(FCREATED_TIME,"isc_sf_waiting_data"));
		//企业集成
		logTables.put("t_isc_operation_log", new Pair<String, String>(FCREATED_TIME,"isc_operation_log"));

		// 需要同时删除多语言表的表
		needDelMultiTable.add(T_ISC_DATA_COPY_EXECUTION);
		needDelMultiTable.add("t_isc_data_copy_taskstage");
	}
	/**
	 * Set at the start of each execute call and read by innerRemoveLogs and deleteTop500, so it
	 * must be set before any deletion runs.
	 */
	private boolean isEsEnabled = false;

	@Override
	public void execute(RequestContext ctx, Map<String, Object> params)
			throws KDException {
		isEsEnabled = EsLogUtil.isElasticEnabled();

		logger.info(String.format("执行集成云2.0日志定时自动清理，当前时间：%s", LocalDateTime.now().toString()));

		RequestContextCreator.restoreForMQ(ctx);

		// Retention is at least one day: 0 or a negative value becomes 1, while 7 stays 7.
		int keepDays = Math.max(D.i(params.get("keep_days")), 1);
		// 增加事件平台日志清理
		Connection cn = TX.getConnection("ISCB", false);
		try {
			int eventCount = EventBindingUtil.removeLog(cn, keepDays, null);
			logger.info(String.format("集成云日志清理完成, %d条事件触发日志", eventCount));
		} catch (Exception e) {
			logger.warn("集成服务云日志清理发生异常", e);
		} finally {
			DbUtil.close(cn, true);
		}

		// Uses its own fixed 30-day cutoff, independent of keepDays.
		innerRemoveOperationLogs();

		innerRemoveLogs(keepDays);

		innerRemoveProcInstLogs(keepDays);

		//清理eas事件任务日志
		cleanEASEventLog(keepDays);

		//清理跟踪记录
		cleanCustomInfos(3, "isc_biz_trace", "t_iscb_biz_trace_tree", "fstart_time");
	}

	/**
	 * Deletes only process instances in a finished state that were last modified before now minus
	 * keepDays; any Throwable is logged and swallowed.
	 */
	private void innerRemoveProcInstLogs(int keepDays) {
		logger.info("开始清理集成云表t_isc_sf_proc_inst日志。");
		long now = System.currentTimeMillis();

		// The long cast avoids int overflow: 30 days is 30 * 86400000 = 2,592,000,000 ms, above
		// the int maximum.
		Timestamp value = new Timestamp(now - (long) keepDays * 86400000);
		int type = Types.TIMESTAMP;
		try {
			int count;
			Connection cn = TX.getConnection("ISCB", false);
			try {
				count = loopDeleteInstLog(cn, value, type);
			} finally {
				DbUtil.close(cn);
			}
			logger.info("成功清理表t_isc_sf_proc_inst日志" + count + "条;");
		} catch (Throwable e) {
			logger.warn("集成服务云流程实例清理发生异常", e);
		}
	}

	/**
	 * Repeats a select of up to delete_size finished instance ids and deletes them, without a
	 * multi-language table; each batch is committed by deleteTop500.
	 */
	private int loopDeleteInstLog(Connection cn, Timestamp value, int type) {
		int deleted;
		List<Object> values = Collections.singletonList((Object) value);
		List<Integer> types = Collections.singletonList(type);
		int sum = 0;
		final int delete_size = getDeleteSize();
		do {
			String sql = "SELECT top " + delete_size + " fid FROM t_isc_sf_proc_inst WHERE fstate in ('Failed','Complete','Terminated','Ignored') and fmodified_time < ? ";
			deleted = deleteTop500(cn, "t_isc_sf_proc_inst", sql, false, values, types);
			sum += deleted;
		} while (deleted >= delete_size);
		return sum;
	}

	/**
	 * 每批删除的条数，未配置时为100
	 * @return int
	 */
	private int getDeleteSize() {
		// Reads the tenant property isc_proc_delete_size: 0 or unset becomes 100 and a negative
		// value becomes 1.
		int delete_size = D.i(ContextUtil.getTenantProperty("isc_proc_delete_size"));
		delete_size = delete_size == 0 ? 100 : delete_size;
		delete_size = Math.max(delete_size, 1);
		return delete_size;
	}

	/**
	 * Generic cutoff deletion for one table, used with 3 days for trace records; the
	 * multi-language flag comes from needDelMultiTable.
	 */
	private void cleanCustomInfos(int keepDays, String entityName, String tableName, String timeField){
		long now = System.currentTimeMillis();

		Timestamp value = new Timestamp(now - (long) keepDays * 86400000);
		int type = Types.TIMESTAMP;
		try {
			int count = deleteLog(value, type, tableName, timeField, needDelMultiTable.contains(tableName));
			logger.info("成功清理集成服务云表 " + tableName + " 数据" + count + "条;");
		} catch (Exception e) {
			logger.warn("集成服务云日志信息清理发生异常", e);
		}
	}

	private void innerRemoveOperationLogs() {
		// 先单独处理表
		long now = System.currentTimeMillis();

		// 30 * 24 * 60 * 60 * 1000 = 2,592,000,000 ms; the first factor is cast to long so the
		// product does not overflow int.
		Timestamp value = new Timestamp(now - (long)30 * 24 * 60 * 60 * 1000);
		int type = Types.TIMESTAMP;
		try {
			String table = "t_isc_operation_log";
			int count = deleteLog(value, type, table, "fcreated_time", needDelMultiTable.contains(table));
			logger.info("成功清理表" + table + "日志" + count + "条;");
		} catch (Exception e) {
			logger.warn("集成服务云操作日志清理发生异常", e);
		}
	}


	/**
	 * With Elasticsearch enabled, keepDays is replaced by the configured DB retention from
	 * EsLogUtil. Rows newer than that stay in the database.
	 */
	private void innerRemoveLogs(int keepDays) {
		keepDays = isEsEnabled? EsLogUtil.getDbLogMaxExistedDays() : keepDays;
		long now = System.currentTimeMillis();
		// 根据日志配置ES/DB ，大于db日志配置的数据，不会被清除
		Timestamp value = new Timestamp(now - (long) keepDays * 86400000);
		int type = Types.TIMESTAMP;
		try {
			// An exception from one table ends the loop, so the remaining tables are skipped until
			// the next run.
			for (Map.Entry<String, Pair<String, String>> entry : logTables.entrySet()) {
				String table = entry.getKey();
				if (!"t_isc_operation_log".equals(table)
						&& !"t_iscb_biz_trace_tree".equals(table)
						&& !"t_isc_sf_proc_inst".equals(table)) {
					String field = entry.getValue().getA();
					logger.info("开始清理表" + table + "--" + keepDays + "天前的日志");
					int count = deleteLog(value, type, table, field, needDelMultiTable.contains(table));
					logger.info("成功清理表" + table + "日志" + count + "条;");
				}
			}
			logger.info("集成服务云日志清理完成.");
			// A successful pass deletes the CLEAR_LOG_EX record with id 1, and a failure saves it
			// with the exception.
			IscExceptionLog.delete("CLEAR_LOG_EX", 1L);
		} catch (Exception e) {
			logger.warn("集成服务云日志清理发生异常", e);
			IscExceptionLog.save("CLEAR_LOG_EX", 1L, e);
		}
	}

	/**
	 *   清理eas事件任务表
	 * @param keepDays
	 */
	private void cleanEASEventLog(int keepDays) {
		// Loads EAS database links in state S, newest modification first, and asks each link's
		// connection factory to remove its trigger logs. A failure on one link is logged and the
		// loop goes on to the next.
		QFilter filter = new QFilter("database_type", "=", "eas").and(new QFilter("state", "=", "S"));
		DynamicObject[] objects = BusinessDataServiceHelper.load("isc_database_link", "id,number", new QFilter[]{filter}, "modifytime desc");
		// One params map is shared by all links; isc_hub is overwritten for each row while
		// keep_days stays the same.
		Map<String, Object> params = new HashMap<>(4);
		params.put("keep_days", keepDays);
		for (DynamicObject row : objects) {
			// Each push is matched by the pop in finally, even when getting the connection or
			// removing logs throws.
			ConnectionManager.pushResLicense(true);
			try {
				Long id = row.getLong("id");
				ConnectionWrapper cn = ConnectionManager.getConnection(id);
				params.put("isc_hub", ConnectorUtil.getIscHub(row));
				int count = cn.getFactory().removeLogs(cn, params);
				logger.info("清除EAS连接（" + row.getString("number") + "）的触发日志" + count + "行.");
			} catch (Exception e) {
				logger.warn("EAS连接（" + row.getString("number") + "）日志清理失败", e);
			} finally {
				ConnectionManager.popResLicense();
			}
		}
	}

	/**
	 * Opens one connection per table, uses it for every batch and closes it after the loop ends or
	 * throws.
	 */
	private int deleteLog(Object value,int type,String tableName,String indexField,boolean containMultiLang) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return loopDeleteLog(cn, tableName, indexField, containMultiLang, value, type);
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * 防止一次投入太多资源，分批，每批DELETE_BATCH_SIZE条删除
	 */
	private int loopDeleteLog(Connection cn, String tableName, String indexField, boolean containMultiLang, Object value, int type) {
		int deleted;
		List<Object> values = Collections.singletonList(value);
		List<Integer> types = Collections.singletonList(type);
		int sum = 0;
		do {
			String sql = "SELECT top " + DELETE_BATCH_SIZE + " fid FROM " + tableName + " WHERE " + indexField + " < ? ";
			deleted = deleteTop500(cn, tableName, sql, containMultiLang, values, types);
			sum += deleted;
		} while (deleted >= DELETE_BATCH_SIZE);
		return sum;
	}

	/**
	 * Reads one batch of fid values and builds one shared "WHERE fid in(...)" clause. In order, it
	 * migrates the rows to Elasticsearch if enabled, deletes "_l" rows, deletes params rows for
	 * the execution table, deletes the main rows and commits. It returns the main-table count, or
	 * 0 with nothing deleted when the select finds no rows, which ends the caller's loop.
	 */
	private int deleteTop500(Connection cn,String tableName,String sql,boolean containMultiLang,List<Object> values, List<Integer> types) {
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);
		try {
			List<Object> ids = new ArrayList<>(DELETE_BATCH_SIZE);
			List<Integer> idTypes = new ArrayList<>(DELETE_BATCH_SIZE);
			StringBuilder whereSql = generateWhereSql(idTypes, reader, ids);
			if (ids.isEmpty()) return 0;

			if (isEsEnabled) {
				// Migration runs before any delete so the rows still exist when copied.
				EsLogUtil.migrateDynamicObjToEs(logTables.get(tableName).getB(), ids);
			}

			String removeSql = null;
			// Dependent rows are removed before the main rows, with the same ids and types lists.
			if(containMultiLang){
				removeSql = generateRemoveSql(tableName + "_l", whereSql);
				DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
			}
			//数据复制执行表的子表
			if (T_ISC_DATA_COPY_EXECUTION.equals(tableName)){
				removeSql = generateRemoveSql(T_ISC_DC_EXECUTION_PARAMS, whereSql);
				DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
			}
			removeSql = generateRemoveSql(tableName, whereSql);
			int count = DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
			// Commits each batch separately, so batches already done remain deleted if a later one
			// fails.
			commit(cn);
			return count;
		} finally {
			DbUtil.close(reader);
		}
	}

	/**
	 * Does nothing for a null or auto-commit connection; a SQLException is rethrown wrapped as
	 * TRANS_COMMIT_FAILURE.
	 */
	private void commit(Connection cn) {
		try {
			if (cn != null && !cn.getAutoCommit()) {
				cn.commit();
			}
		} catch (SQLException e) {
			throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
		}
	}

	/**
	 * Example: "t_isc_attach_log" with a two-id clause gives "DELETE FROM t_isc_attach_log WHERE
	 * fid in(?,?)".
	 */
	private String generateRemoveSql(String tableName, StringBuilder whereSql) {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(tableName).append(whereSql);
		return sql.toString();
	}

	/**
	 * Consumes the reader and fills ids and types in step. Three rows give " WHERE fid in(?,?,?)"
	 * with three ids and three BIGINT types; zero rows give " WHERE fid in()", which the caller
	 * never executes.
	 */
	private StringBuilder generateWhereSql(List<Integer> types, ObjectReader<DataRow> reader, List<Object> ids) {
		StringBuilder where = new StringBuilder(" WHERE fid in(");
		for (DataRow row = reader.read(); row != null; row = reader.read()) {
			if (!ids.isEmpty()) {
				where.append(',');
			}
			ids.add(row.get("fid"));
			where.append('?');
			types.add(Types.BIGINT);
		}
		where.append(')');
		return where;
	}

	/**
	 * 清空需要清理的日志表
	 */
	static void cleanTables(){
		// After clearing, innerRemoveLogs finds no tables to clean, because the map is static and
		// shared by all instances.
		logTables.clear();
	}

}
