/*
 * Keeps one error row per (type, id) pair in t_isc_sys_ex_log on the ISCB connection. save counts
 * the matching rows first. It inserts a row with error count 1 when none exists, and otherwise
 * overwrites the messages and increments the count. query reads that row and delete removes it. In
 * each write, fmessage gets the text trimmed to 100 characters and fmessage_tag gets the full text
 * from StringUtil.toString.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.db.tx.TX;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class IscExceptionLog {
	private static final String existedSql = "select count(*) from t_isc_sys_ex_log where ftype = ? and fid = ?";
	private static final String insertSql = "insert into t_isc_sys_ex_log(ftype,fid,fcreatetime,fupdatetime,fmessage,fmessage_tag,ferror_count) values(?,?,?,?,?,?,?)";
	private static final String updateSql = "update t_isc_sys_ex_log set fupdatetime = ?,fmessage = ?,fmessage_tag=?,ferror_count = ferror_count + 1 where ftype = ? and fid = ?";
	private static final String deleteSql = "delete from t_isc_sys_ex_log where ftype = ? and fid = ?";
	private static final String selectSql = "select ftype,fid,fcreatetime,fupdatetime,ferror_count,fmessage,fmessage_tag from t_isc_sys_ex_log where ftype = ? and fid = ?";
    public static final String CLEAR_LOG_EX = "CLEAR_LOG_EX";
	
    /**
     * 保存异常日志
     * @param exceptionType 异常类型
     * @param id 异常对象Id
     * @param ex 异常
     */
    public static void save(String exceptionType,long id,Throwable ex){
		// The existence check and the write run on the same connection, which is closed in finally
		// with the true flag.
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			String errMsg = StringUtil.toString(ex);
			//判断是否已存在
			if(!isExisted(exceptionType, id, cn)) {
				insertLog(exceptionType, id, cn, now, errMsg);
			}else {
				updateLog(exceptionType, id, cn, now, errMsg);
			}
		} finally {
			DbUtil.close(cn, true);
		}
    }
    
    /**
     * 查询异常日志
     * @param exceptionType 异常类型
     * @param id 异常对象Id
     */
    public static DataRow query(String exceptionType,long id) {
		// Reads open the connection with true as the second argument, unlike the writes, and close
		// it without a flag.
		Connection cn = TX.getConnection("ISCB", true);
		try {
			DataRow r = DbUtil.executeRow(
					cn,
					selectSql,
					Arrays.<Object>asList(exceptionType,id),
					Arrays.asList(Types.VARCHAR,Types.BIGINT));
			return r;
		} finally {
			DbUtil.close(cn);
		}
    }
    
    /**
     * 删除异常日志
     * @param exceptionType 异常类型
     * @param id 异常对象Id
     */
    public static void delete(String exceptionType,long id) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeUpdate(
					cn,
					deleteSql,
					Arrays.<Object>asList(exceptionType,id),
					Arrays.asList(Types.VARCHAR,Types.BIGINT));
		} finally {
			DbUtil.close(cn, true);
		}

    }
    
	private static void updateLog(String exceptionType, long id, Connection cn, Timestamp now, String errMsg) {
		// Values follow the placeholders: update time, short message and full message, then type
		// and id for the where clause. fcreatetime is left unchanged.
		List<Object> values = Arrays.<Object>asList(now, StringUtil.trim(errMsg, 100),errMsg,exceptionType, id);
		List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.VARCHAR,Types.VARCHAR,Types.VARCHAR, Types.BIGINT);
		DbUtil.executeUpdate(cn, updateSql, values, types);
	}

	private static void insertLog(String exceptionType, long id, Connection cn, Timestamp now, String errMsg) {
		// Both create and update times start at the same instant, and the error count starts at 1.
		List<Object> values = Arrays.<Object>asList(exceptionType, id, now, now,
				StringUtil.trim(errMsg, 100),errMsg, 1);
		List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP, Types.TIMESTAMP,
				Types.VARCHAR, Types.VARCHAR,Types.BIGINT);
		DbUtil.executeUpdate(cn, insertSql, values, types);
	}

	private static boolean isExisted(String exceptionType, long id, Connection cn) {
		Object obj = DbUtil.executeScalar(cn, existedSql, Arrays.<Object>asList(exceptionType, id), Arrays.asList(Types.VARCHAR, Types.BIGINT));
		// D.l converts the scalar count, so any count above zero means a row exists.
		return D.l(obj) > 0;
	}
}
