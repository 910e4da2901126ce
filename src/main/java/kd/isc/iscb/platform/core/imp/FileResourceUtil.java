/*
 * Static helpers that convert between entity names and "title(name)" strings, type resource keys,
 * and write progress and state to the import header and its staging rows, each write on its own
 * short-lived connection.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.bos.entity.EntityMetadataCache;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Hex;

public class FileResourceUtil {
	public static String getEntityTitle(String entity) {
		return EntityMetadataCache.getDataEntityType(entity)
				.getDisplayName().toString() + "(" + entity + ")";
	}

	/**
	 * Numeric strings of at most 19 characters, the digit count of Long.MAX_VALUE, become a Long,
	 * e.g. "1024" gives 1024L; any other string is returned as is.
	 */
	public static Object parseResPK(String pk, String entity) {
		if (Hex.isNumber(pk) && pk.length() <= 19) {
			return Long.parseLong(pk);
		} else {
			return pk;
		}
	}

	/**
	 * Inverse of getEntityTitle: takes the text between the last '(' and the last ')', e.g.
	 * "Schema(isc_x)" gives "isc_x".
	 */
	public static String getEntityName(String entityTitle) {
		int i = entityTitle.lastIndexOf('(');
		int j = entityTitle.lastIndexOf(')');
		return entityTitle.substring(i + 1, j);
	}

	static void setParsed(long id, String remark) {
		String sql = "UPDATE t_iscb_dts_imp_header SET fprogress='PARSED',fstate='READY', fremark=? WHERE fid=?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			// The remark is trimmed to 255 chars before it is stored.
			DbUtil.executeUpdate(cn, sql, Arrays.<Object>asList(StringUtil.trim(remark, 255), id), Arrays.asList(Types.VARCHAR, Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}
	}

	static void setImported(long id, int success, int failed, int omitted, int total) {
		String sql = "UPDATE t_iscb_dts_imp_header SET fprogress=?,fstate=?,fremark=? WHERE fid=?";
		// E.g. total 10, success 7, omitted 1 and failed 2 give a remark listing those numbers in
		// that order.
		String remark = "总计处理：" + total + "，成功：" + success + "，忽略：" + omitted + "；失败：" + failed;

		List<Object> values = Arrays.<Object>asList("IMPORTED", "SUCCESS", remark, id);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
		executeSql(sql, values, types);
	}

	static void setImporting(long id) {
		String sql = "UPDATE t_iscb_dts_imp_header SET fprogress=? WHERE fid=?";

		List<Object> values = Arrays.<Object>asList("IMPORTING", id);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
		executeSql(sql, values, types);
	}

	static void setFailed(long id) {
		String sql = "UPDATE t_iscb_dts_imp_header SET fstate=? WHERE fid=?";
		List<Object> values = Arrays.<Object>asList("FAILED", id);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT);
		executeSql(sql, values, types);
	}

	static void setCanceled(long id) {
		String sql = "UPDATE t_iscb_dts_imp_header SET fprogress=?,fstate=? WHERE fid=?";
		List<Object> values = Arrays.<Object>asList("PAUSED", "CANCELED", id);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
		executeSql(sql, values, types);
	}

	static void setEntryState(String table, long entryid, String state, Throwable err) {
		// The table name is concatenated into the SQL; err is stored as text in fstack_trace.
		String sql = "UPDATE " + table + " SET fstate=?, fstack_trace = ? WHERE fentryid=?";
		List<Object> values = Arrays.asList((Object) state, StringUtil.toString(err), entryid);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT);
		executeSql(sql, values, types);
	}

	/**
	 * Returns true only when exactly one row changed; the callers in this class ignore the result.
	 */
	private static boolean executeSql(String sql, List<Object> values, List<Integer> types) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			return DbUtil.executeUpdate(cn, sql, values, types) == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}
}
