package kd.isc.iscb.platform.core.log;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.form.IPageCache;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Counts and deletes log records in the ISCB database by time range. Progress goes to the page
 * cache under "count" as a percentage from 0 to 100, and each delete run is recorded in
 * T_ISCB_LOG_CLEANUP_LOG.
 */
public class ClearLogUtil {
	private static final String STATE_RUNNING = "running";
	private static final String COUNT = "count";
	private static final int NUMBER = 10000;//单次删除的日志数量

	/**
	 * query number of logs
	 * @param params LogEnum.log_type , table_name
	 * @param range earliest_time, latest_time or time
	 * @param isAllState true means all state, or only success
	 * @param pageCache send front information
	 */
	public static void handleQuery(Map<String, LogEnum> params, List<Object> range, boolean isAllState, IPageCache pageCache) {
		if ((pageCache == null) || (params == null) || (params.size() <= 0) || (range == null)) {
			return;
		}
		// A range of one value means only an upper bound; otherwise the range holds earliest and
		// latest time.
		boolean single= (range.size() == 1);
		int i = 0;
		for (Map.Entry<String, LogEnum> entry : params.entrySet()) {
			queryLogs(entry.getValue(), range, isAllState, pageCache, single, true);
			//send front information
			pageCache.put(COUNT, D.s(getCount(i++, params.size())));
			D.sleep(100);
		}
		pageCache.put(COUNT, "100");
	}
	
	/**
	 * delete records
	 * @param params LogEnum.log_type , table_name
	 * @param range earliest_time, latest_time or time
	 * @param isAllState true means all state, or only success
	 * @param pageCache send front information
	 */
	public static void handleDelete(Map<String, LogEnum> params, List<Object> range, boolean isAllState, IPageCache pageCache) {
		//When the server abnormal restart, the status will not be updated, so you need to close it when you open it
		updateRecord("aborted", "服务器异常，请重新清理。", STATE_RUNNING);
		
		if ((pageCache == null) || (params == null) || (params.size() <= 0) || (range == null)) {
			return;
		}
		boolean single = (range.size() == 1);
		int i = 0;
		Timestamp startTime = new Timestamp(System.currentTimeMillis());
		StringBuilder remark = new StringBuilder();
		long totalNum = 0;
		// The run is inserted as running before anything is deleted, and the returned id ties
		// every later update to this row.
		long id = saveRecord(pageCache, "日志清理正在进行中", range, startTime, totalNum);
		try {
			for (Map.Entry<String, LogEnum> entry : params.entrySet()) {
				// This is the start-of-type percentage, and deleteLogs reads it back as its base.
				pageCache.put(COUNT, D.s(getCount(i++, params.size())));
				int delNum = deleteLogs(entry.getValue(), range, isAllState, pageCache, single, params.size());
				totalNum += delNum;
				remark.append(entry.getValue().getLogType()).append(':').append(delNum).append('；');
				// The record is updated after each type, so counts already deleted stay recorded
				// if a later type fails.
				updateRecord(pageCache, remark.toString(), STATE_RUNNING, totalNum, id);
			}
		} catch (Exception e) {
			// The exception text is kept in the remark, the run is marked failed, and the
			// exception still propagates.
			remark.append(StringUtil.toString(e));
			updateRecord(pageCache, remark.toString(), "failed", totalNum, id);
			throw e;
		}

		pageCache.put(COUNT, "100");
		updateRecord(pageCache, remark.toString(), "complete", totalNum, id);
	}
	
	/**
	 * query log
	 * @param logEnum LogEnum.log_type and table_name
	 * @param range earliest_time, latest_time or time
	 * @param isAllState true means all state, or only success
	 * @param pageCache send front information
	 * @return number of logs
	 */
	private static long queryLogs(LogEnum logEnum, List<Object> range, boolean isAllState, IPageCache pageCache, boolean single, boolean isHandleQuery) {
		if ((pageCache == null) || (logEnum == null) || (range == null)) {
			return 0;
		}
		long count = 0;
		//receive dataSet from 'ISCB'
		Connection cn = TX.getConnection("ISCB", true);
		String sql = "SELECT COUNT(*) FROM " + logEnum.getMasterTable() + generateWhere(logEnum, single, isAllState);
		try {
			count = DbUtil.executeCount(cn, sql, logEnum.changeRange(range), logEnum.getTypes(single));
		} catch (Exception e) {
			throw new IscBizException(e);
		} finally {
			DbUtil.close(cn, false);
		}
		if (isHandleQuery) {
			//send front information of number of logs
			pageCache.put(logEnum.getMasterTable(), D.s(count));
		}
		return count;
	}
	
	/**
	 * delete log by ten thousand every time or until the log has been completely deleted
	 * @param logEnum LogEnum.log_type and table_name
	 * @param range earliest_time, latest_time or time
	 * @param isAllState true means all state, or only success
	 * @param pageCache send front information
	 * @return number of deleted logs
	 */
	private static int deleteLogs(LogEnum logEnum, List<Object> range, boolean isAllState, IPageCache pageCache, boolean single, int logNum) {
		if ((pageCache == null) || (logEnum == null) || (range == null)) {
			return 0;
		}
		// The count is taken before deleting and is used only to scale progress.
		long totalCount = queryLogs(logEnum, range, isAllState, pageCache, single, false);
		//receive dataSet from 'ISCB'
		Connection cn = TX.getConnection("ISCB", false);
		ObjectReader<DataRow> reader = null;
		int delNum = 0;
		int count = D.i(pageCache.get(COUNT));
		try {
			// The same query is rerun each pass because deleted rows no longer match, so the loop
			// ends when a pass returns no rows.
			String sqlTop = "SELECT TOP " + NUMBER + " FID FROM " + logEnum.getMasterTable() + generateWhere(logEnum, single, isAllState);
			while (true) {
				reader = DbUtil.executeQuery(cn, sqlTop, logEnum.changeRange(range), logEnum.getTypes(single));
				int num = deleteSql(cn, reader, logEnum, pageCache);
				DbUtil.close(reader);
				if (num == 0) {
					//send front information of number of logs
					pageCache.put(logEnum.getMasterTable(), D.s(delNum));
					break;
				}
				delNum += num;
				// With base 25, four types, 20000 matching rows and 10000 deleted, 10000/80000
				// gives 12, so progress is 37.
				int tmpCount = count + getCount(delNum, totalCount, logNum);
				pageCache.put(COUNT, D.s(tmpCount));
				
			}
		} finally {
			//delete data needs transaction
			DbUtil.close(cn, true);
		}
		return delNum;
	}
	
	/**
	 * delete ten thousand every time
	 */
	private static int deleteSql(Connection cn, ObjectReader<DataRow> reader, LogEnum logEnum, IPageCache pageCache) {
		if (StringUtil.isEmpty(logEnum.getMasterTable()) || (pageCache == null)) {
			return 0;
		}
		int num = 0;
		// For each id, the slave and ml rows are deleted before the master row, one DELETE per
		// table.
		for (DataRow row = reader.read(); row != null; row = reader.read()) {
			if (!StringUtil.isEmpty(logEnum.getSlaveTable())) {
				executeSql(cn, logEnum.getSlaveTable(), "fid", D.s(row.get("fid")));
			}
			if (!StringUtil.isEmpty(logEnum.getMlTable())) {
				executeSql(cn, logEnum.getMlTable(), "fid", D.s(row.get("fid")));
			}
			executeSql(cn, logEnum.getMasterTable(), "fid", D.s(row.get("fid")));
			num++;
		}
		return num;
	}
	
	/**
	 * sleep briefly after every hundredth record
	 */
	private static void delSleep(int number, IPageCache pageCache) throws InterruptedException {
		if (pageCache == null) {
			return;
		}
		if ((number % (NUMBER / 100)) == 0) {
			Thread.sleep(100);
		}
	}
	
	/**
	 * execute sql in cn whereby delete data
	 * @param cn
	 * @param table table to be deleted
	 * @param field field
	 * @param fid id of record
	 */
	private static void executeSql(Connection cn, String table, String field, String fid) {
		if (StringUtil.isEmpty(table)) {
			return;
		}
		String slaveSql = genDelSql(table, field, fid);
		DbUtil.executeUpdate(cn, slaveSql);
	}
	
	/**
	 * Generate sql statement
	 * @param table table to be deleted
	 * @param field field
	 * @param fid id of record
	 * @return delete statement
	 */
	private static String genDelSql(String table, String field, String fid) {
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ").append(table);
		// The fid is written into the statement as a quoted string literal.
		sql.append(" WHERE ").append(field).append("= '");
		sql.append(fid);
		sql.append('\'');
		return sql.toString();
	}
	
	/**
	 * Generate where statement
	 * @param logEnum log type and field
	 * @param single true when the range holds only one time
	 * @param isAllState true means all state, or only success
	 * @return where statement
	 */
	private static String generateWhere(LogEnum logEnum, boolean single, boolean isAllState) {
		StringBuilder sql = new StringBuilder();
		// The number of placeholders must match what changeRange and getTypes(single) supply: one
		// when single, two otherwise.
		if (single) {
			sql.append(" WHERE (").append(logEnum.getField()).append(" <=? )");
		} else {
			sql.append(" WHERE (").append(logEnum.getField()).append(" >=? AND ")
				.append(logEnum.getField()).append(" <= ?)");
		}
		handleWhereState(sql, logEnum, isAllState);
		return sql.toString();
	}
	
	/**
	 * handle state of sql whereby delete data
	 */
	private static void handleWhereState(StringBuilder sql, LogEnum logEnum, boolean isAllState) {
		// With all states, only job and process instances are limited to finished rows, and the
		// state spelling differs per table. Other tables get no state filter.
		if (isAllState) {
			if ("T_ISC_JOB_INST".equals(logEnum.getMasterTable())) {
				sql.append(" AND (FSTATE = 'FAILED' or FSTATE = 'COMPLETE')");
			} else if ("T_ISC_SF_PROC_INST".equals(logEnum.getMasterTable())) {
				sql.append(" AND (FSTATE = 'Failed' or FSTATE = 'Complete')");
			}
		} else if (!StringUtil.isEmpty(logEnum.getField0())) {
			if ("T_ISC_SF_PROC_LOG".equals(logEnum.getMasterTable())) {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'INFO')");
			} else if ("T_ISC_JOB_INST".equals(logEnum.getMasterTable())) {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'COMPLETE')");
			} else if ("T_ISC_SF_PROC_INST".equals(logEnum.getMasterTable())) {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'Complete')");
			} else if ("T_ISCB_BILL_LOG_RELATION".equals(logEnum.getMasterTable())) {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'9')");
			} else {
				sql.append(" AND (").append(logEnum.getField0()).append(" = ").append("'S')");
			}
		}
	}
	
	/**
	 * calculate percent
	 * @param num now
	 * @param den total
	 * @return format is [0-100]
	 */
	private static int getCount(int num, int den) {
		// For example, 1 of 4 gives 25, and the result is truncated. A zero denominator gives 0.
		if (den == 0) {
			return 0;
		}
		double tmpden = den;
		float result = (float) (num / tmpden);
		return (int) (result * 100);
	}

	/**
	 * calculate percent
	 * @param deletedNum number of logs of type
	 * @param totalNum number of logs
	 * @param logTypeNum number of log type
	 * @return percent of this log type, at most 99
	 */
	private static int getCount(int deletedNum, long totalNum, int logTypeNum) {
		if ((totalNum == 0) || (logTypeNum == 0)) {
			return 0;
		}
		// For example, 20000 rows and four types give a denominator of 80000.
		double tmpden = totalNum * logTypeNum;
		float result = (float) (deletedNum / tmpden);
		int count = (int)(result * 100);
		// Progress within one type is capped at that type's share. Clamping to 99 leaves 100 to be
		// written only by the caller at the end.
		int countMax = getCount(1, logTypeNum);
		count = (count < countMax ? count : countMax);
		//make sure it is not 100%
		if (count >= 100) {
			count = 99;
		}
		return count;
	}

	/**
	 * find last record
	 */
	public static DataRow getRecord() {
		Connection cn = TX.getConnection("ISCB", true);
		// Returns the start time and operator of the most recent cleanup run.
		String sql = "SELECT FSTART_TIME,FOPERATOR_ID FROM T_ISCB_LOG_CLEANUP_LOG WHERE FSTART_TIME="
				+ "(SELECT MAX(FSTART_TIME) FROM T_ISCB_LOG_CLEANUP_LOG)";
		DataRow dataRow = null;
		try {
			dataRow = DbUtil.executeRow(cn, sql);
		} catch (Exception e) {
			throw new IscBizException(e);
		} finally {
			DbUtil.close(cn, false);
		}
		return dataRow;
	}
	
	/**
	 * save a record when beginning full clear or clear all
	 */
	private static long saveRecord(IPageCache pageCache, String remark, List<Object> range,
			Timestamp startTime, Long totalCount) {
		if ((pageCache == null) || (range == null) || (remark == null)) {
			return 0l;
		}
		Connection cn = TX.getConnection("ISCB", false);
		long operatorId = UserServiceHelper.getCurrentUserId();
		long id = DB.genLongId("T_ISCB_LOG_CLEANUP_LOG");
		String rangeTime = range.toString();
		String serverId = NetUtil.getServerId();
		String insert = "INSERT INTO T_ISCB_LOG_CLEANUP_LOG (FID,FSTART_TIME,FEND_TIME,FOPERATOR_ID,FLOG_TIME_RANGE,FSTATE,FREMARK,FREMARK_TAG,FTOTAL_COUNT,FSERVER_ID) VALUES (?,?,?,?,?,?,?,?,?,?)";
		
		// FEND_TIME stays null until the run is updated. FREMARK holds the first 50 characters and
		// FREMARK_TAG the full remark.
		List<Object> values = Arrays.asList(id, startTime, null, operatorId, rangeTime, STATE_RUNNING, StringUtil.trim(remark, 50), remark, totalCount, serverId);
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.TIMESTAMP, Types.TIMESTAMP, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR);
		try {
			DbUtil.executeUpdate(cn, insert, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
		return id;
	}
	
	/**
	 * this method could save the log state in the cn by the log id
	 */
	private static void updateRecord(IPageCache pageCache, String remark, String state, Long totalCount, long id) {
		if ((pageCache == null) || (remark == null)) {
			return;
		}
		Connection cn = TX.getConnection("ISCB", false);
		Timestamp endTime = new Timestamp(System.currentTimeMillis());
		String insert = "UPDATE T_ISCB_LOG_CLEANUP_LOG SET FEND_TIME=?, FSTATE=?, FREMARK=?, FREMARK_TAG=?, FTOTAL_COUNT=? WHERE FID=?";
		
		List<Object> values = Arrays.asList(endTime, state, StringUtil.trim(remark, 50), remark, totalCount, id);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.BIGINT);
		try {
			DbUtil.executeUpdate(cn, insert, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
	/**
	 * update table state
	 */
	private static void updateRecord(String state, String remark, String condition) {
		Connection cn = TX.getConnection("ISCB", false);
		// Updates every row in the given state. handleDelete uses it to mark as aborted any run
		// still left running.
		String insert = "UPDATE T_ISCB_LOG_CLEANUP_LOG SET FSTATE=?, FREMARK=?, FREMARK_TAG=? WHERE FSTATE=?";
		List<Object> values = Arrays.asList(state, StringUtil.trim(remark, 50), remark, condition);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		try {
			DbUtil.executeUpdate(cn, insert, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
}
