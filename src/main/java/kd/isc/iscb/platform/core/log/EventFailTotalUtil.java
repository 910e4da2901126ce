/*
 * Counts failed event-queue records per database link and keeps those counts in a statistics
 * table, one row per link and date range ("1" or "7"). updateEvtLogFail resolves the link, then
 * for each range counts rows with state "F" for the link's hub on the remote connection and
 * upserts the result through saveEventFailLog. When the count fails, -1 and the error text are
 * written for both ranges instead. The read methods then sum those stored totals or pick the link
 * with the highest one.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 事件日志失败数量统计工具类
 */
public class EventFailTotalUtil {
	/**
	 * 通过连接统计事件表中失败状态的数据
	 * @param cn
	 * @param iscHub
	 * @param daysBefore 日期范围，近7天为7
	 * @return
	 */
	public static int queryTotal(ConnectionWrapper cn, String iscHub, Integer daysBefore) {
		// Counts rows with state "F" for one hub created after the cutoff from
		// getTimeStampByDaysBefore; the cutoff is bound as a BIGINT millisecond value.
		String sql= "SELECT count(*) as failtotal FROM T_ISCB_CON_EVT_QUE WHERE fstate = ? and fisc_hub = ? and fcreated_time > ?";
		ObjectReader<DataRow> reader = null;
		int failTotal;
		try {
			reader = cn.executeQuery(sql, Arrays.asList("F", iscHub,getTimeStampByDaysBefore(daysBefore)), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
			DataRow data = reader.read();
			failTotal = D.i(data.get("failtotal"));
		} finally {
			DbUtil.close(reader);
		}
		return failTotal;
	}
	
	private static final String EVENT_DBLINK_SQL = "SELECT fid,fdatabase_type FROM T_ISC_DATABASE_LINK WHERE fdatabase_type in ('eas','self','db_proxy','ierp')";
	private static final String COUNT_SQL = "SELECT count(*) as failtotal FROM T_ISCB_CON_EVT_QUE WHERE fstate = ? and fisc_hub = ? and fcreated_time > ?";
    /**
     * 获取事件补偿表统计的失败事件总量
	 * @param daysBefore 日期范围，近7天为7
     * @return
     */
    public static long getAllEventFailLogTotal(Connection cn, Integer daysBefore) {
        ObjectReader<DataRow> reader = null;
        DataRow data;
        try {
            // Adds up only positive stored totals, so links saved with -1 after a failed query do
            // not lower the sum.
            reader = DbUtil.executeQuery(cn, "SELECT sum(FFAIL_TOTAL) as failtotal from T_ISC_EVENT_STATISTICS where FFAIL_TOTAL >0 and FDATE_RANGE = ?", Collections.singletonList(daysBefore), Collections.singletonList(Types.VARCHAR));
            data = reader.read();
        } finally {
            DbUtil.close(reader);
        }
        return D.l(data.get("failtotal"));
    }
	
	/**
	 * 获取iscHub
	 * @param linkId
	 * @param dbType
	 * @return
	 */
	public static String getIscHub(long linkId,String dbType) {
		String iscHub = ConnectorUtil.getIscHub(linkId);
		// The built-in "self" link is always queried under the literal hub "{self}", whatever
		// ConnectorUtil returns for its id.
		if("self".equals(dbType)) {
			iscHub = "{self}";
		}
		return iscHub;
	}
	
	/**
	 * 获取事件补偿生效的连接
	 * @return
	 */
	public static List<Map<String,Object>> getEventDbLinkList(){
		List<Map<String,Object>> dbLinkList = new ArrayList<>();
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<DataRow> dataRows = DbUtil.executeList(cn, EVENT_DBLINK_SQL, Collections.emptyList(), Collections.emptyList());
			for(DataRow dataRow:dataRows) {
				String databaseType = D.s(dataRow.get("fdatabase_type"));
				long dblinkId = D.l(dataRow.get("fid"));
				// Several "self" links may exist; only the one whose id matches the id already
				// stored in the statistics table is kept. If no "self" statistics row exists,
				// getSelfDblink returns the id unchanged, so every "self" link is kept.
				if (StringUtils.equals("self", databaseType)) {
					long selfDblink = getSelfDblink(dblinkId);
					if (selfDblink != dblinkId) {
						continue;
					}
				}
				Map<String, Object> item = dataRow.toMap();
				dbLinkList.add(item);
			}
		} finally {
			DbUtil.close(cn, false);
		}
		return dbLinkList;
	}
	
	/**
	 * 保存整体事件错误日志
	 * @param dblink
	 * @param dbType
	 * @param daysBefore
	 * @param failtotal
	 */
	public static void saveEventLogTotal(long dblink, String dbType, Integer daysBefore, int failtotal) {
		// A successful count passes a null error tag, which getSubError turns into an empty
		// FERROR.
		saveEventFailLog(dblink, dbType, failtotal, daysBefore, null);
	}
	
	/**
	 * 保存数量查询失败状态
	 * @param dblink
	 * @param databaseType
	 * @param failtotal
	 * @param errorTag
	 */
	public static void saveEventLogFail(long dblink, String databaseType, int failtotal, String errorTag) {
		// A failure is recorded for both the 1-day and 7-day ranges with the same total (-1 from
		// updateDblinkEventLogFail) and message, even though only one range's query failed.
		saveEventFailLog(dblink, databaseType, failtotal, 1, errorTag);
		saveEventFailLog(dblink, databaseType, failtotal, 7, errorTag);
	}
	
	/**
	 * 保存事件总量和查询失败状态
	 * @param dblink
	 * @param databaseType
	 * @param failtotal
	 * @param daysBefore
	 * @param errorTag
	 */
	public static void saveEventFailLog(long dblink, String databaseType, int failtotal, Integer daysBefore, String errorTag) {
		// Upserts the row keyed by link and range: the existence check runs on its own connection
		// before the update or insert runs on this one.
		Connection cn = TX.getConnection("ISCB", false);
		String error = getSubError(errorTag);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		try {
			if (isExistFailLog(dblink, daysBefore)) {
				String sql = "UPDATE T_ISC_EVENT_STATISTICS SET FFAIL_TOTAL = ?,FMODIFY_TIME = ?, FERROR = ?, FERROR_TAG = ? WHERE FDBLINK = ? and FDATE_RANGE = ?";
				DbUtil.executeUpdate(cn, sql, Arrays.asList(failtotal, now, error, errorTag, dblink,D.s(daysBefore)), 
						Arrays.asList(Types.INTEGER, Types.TIMESTAMP, Types.VARCHAR,Types.VARCHAR, Types.BIGINT, Types.VARCHAR));
			} else {
				// The new key comes from the platform id generator for this table and is passed as
				// a string bound as BIGINT.
				String id = D.s(DB.genLongId("T_ISC_EVENT_STATISTICS"));
				String insertSql = "INSERT INTO T_ISC_EVENT_STATISTICS (FID, FCREATE_TIME, FMODIFY_TIME, FFAIL_TOTAL, FDATE_RANGE, FDBLINK, FDATABASE_TYPE, FERROR, FERROR_TAG) VALUES (?,?,?,?,?,?,?,?,?)";
				// The range is stored as text, e.g. 7 becomes "7", matching the VARCHAR
				// comparisons in the other queries.
				List<Object> params = Arrays.asList(id, now,now,failtotal,D.s(daysBefore), dblink, databaseType, error, errorTag);
				List<Integer> types =Arrays.asList(Types.BIGINT, Types.TIMESTAMP,Types.TIMESTAMP,Types.INTEGER,Types.VARCHAR, Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
				DbUtil.executeUpdate(cn, insertSql, params, types);
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
	private static final String EXIST_SQL = "SELECT count(*) FROM T_ISC_EVENT_STATISTICS WHERE FDBLINK = ? and FDATE_RANGE = ?";
	/**
	 * 根据日期和连接判断失败表中是否存在
	 * @param dblink
	 * @param daysBefore
	 * @return
	 */
	public static boolean isExistFailLog(long dblink, Integer daysBefore) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// Both the link id and the range text must match; any count above zero means an UPDATE
			// is issued instead of an INSERT.
			long count = DbUtil.executeCount(cn, EXIST_SQL, Arrays.asList(dblink,D.s(daysBefore)), Arrays.asList(Types.BIGINT, Types.VARCHAR));
			if (count <= 0L) {
				return false;
			} else {
				return true;
			}
		} finally {
			DbUtil.close(cn, false);
		}
	}
	
	private static final List<Integer> DAYSBEFORE = Arrays.asList(1, 7);
	/**
	 * 按当前点击的连接查询
	 * @param dblink
	 */
	public static void updateEvtLogFail(long dblink) {
		String dbType = EventFailTotalUtil.getDatabaseType(dblink);
		// A "self" link is swapped for the id already recorded for "self" in the statistics table,
		// so all "self" links update the same row.
		if ("self".equals(dbType)) {
			dblink = EventFailTotalUtil.getSelfDblink(dblink);
		}
		// Runs the 1-day range and then the 7-day range, one remote connection each.
		for (Integer daysBefore : DAYSBEFORE) {
			updateDblinkEventLogFail(dblink, dbType, daysBefore);
		}
	}
	
	private static final String DBLINK_SQL = "SELECT fdatabase_type from T_ISC_DATABASE_LINK where fid = ?";
	private static final String SELF_SQL = "SELECT fdblink from T_ISC_EVENT_STATISTICS where fdatabase_type = 'self'";
	/**
	 * 获取连接数据库类型
	 * @param dblink
	 * @return
	 */
	public static String getDatabaseType(long dblink) {
		Connection cn = TX.getConnection("ISCB", true);
		String dbType;
		try {
			// Assumes the link id exists; the type string is later compared with "self" to choose
			// the hub and the id.
			DataRow dataRow = DbUtil.executeRow(cn, DBLINK_SQL, Collections.singletonList(dblink), Collections.singletonList(Types.BIGINT));
			dbType = D.s(dataRow.get("fdatabase_type"));
		} finally {
			DbUtil.close(cn, false);
		}
		return dbType;
	}
	
	/**
	 * 事件补偿日志表中查询本地连接
	 * @param dblink
	 * @return
	 */
	private static long getSelfDblink(long dblink) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// Takes the first "self" row in the statistics table; without one the given id is
			// returned unchanged.
			DataRow dataRow = DbUtil.executeRow(cn, SELF_SQL, Collections.emptyList(), Collections.emptyList());
			if (dataRow != null) {
				dblink = D.l(dataRow.get("fdblink"));
			}
		} finally {
			DbUtil.close(cn, false);
		}
		return dblink;
	}
	
	/**
	 * 更新每个连接查询事件失败的数据
	 * @param dblink
	 * @param dbType
	 * @param daysBefore
	 */
	private static void updateDblinkEventLogFail(long dblink, String dbType, Integer daysBefore) {
		String iscHub = EventFailTotalUtil.getIscHub(dblink,dbType);
		ConnectionWrapper cn = null;
		ObjectReader<DataRow> reader = null;
		// The license flag pushed here is popped in the finally block, so it is released even when
		// the connection or query throws.
		ConnectionManager.pushResLicense(true);
		try {
			cn = ConnectionManager.getConnection(D.l(dblink));
			reader = cn.executeQuery(COUNT_SQL, Arrays.asList("F", iscHub,EventFailTotalUtil.getTimeStampByDaysBefore(daysBefore)), Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
			DataRow data = reader.read();
			// Reads "failtotal" from the one aggregate row and saves it for this range only.
			EventFailTotalUtil.saveEventLogTotal(dblink,dbType,daysBefore, D.i(data.getValue("failtotal")));
		} catch (Throwable e) {
			//查询出错时保存查询失败状态
			EventFailTotalUtil.saveEventLogFail(dblink,dbType,-1, e.getMessage());
		} finally {
			ConnectionManager.popResLicense();
			DbUtil.close(reader);
			ConnectorUtil.close(cn);
		}
	}
	
	private static final String TOTAL_SQL = "SELECT sum(FFAIL_TOTAL) as failtotal from T_ISC_EVENT_STATISTICS where FFAIL_TOTAL >0 and FDATE_RANGE = ?";
	/**
	 * 失败事件数量最多的连接
	 * @param datetype
	 * @return
	 */
	public static Map<String,String> getMaxFailedDblink(String datetype) {
		Map<String,String> maxFailedMap = new HashMap<String,String>(2);
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// Sorted by total descending so the first row is the link with the most failures. Only
			// links with a zh_CN name row are matched, and rows holding -1 sort last.
			String sql = "select ti.fdblink,tidll.fname as dbname,ti.ffail_total from t_isc_event_statistics ti left join t_isc_database_link tidl on ti.fdblink = tidl.fid left join t_isc_database_link_l tidll on tidl.fid = tidll.fid where tidll.flocaleid ='zh_CN' and ti.fdate_range = ? order by ti.ffail_total desc";
			DataRow dataRow = DbUtil.executeRow(cn, sql, Collections.singletonList(datetype), Collections.singletonList(Types.VARCHAR));
			// With no matching statistics the map stays empty rather than holding null values.
			if (dataRow != null) {
				maxFailedMap.put("dblink", D.s(dataRow.get("fdblink")));
				maxFailedMap.put("dbname", D.s(dataRow.get("dbname")));
			}
		} finally {
			DbUtil.close(cn, false);
		}
		return maxFailedMap;
	}
	
	/**
	 * 截取错误日志长度
	 * @param errorTag
	 * @return
	 */
	private static String getSubError(String errorTag) {
		if (errorTag == null) {
			return "";
		}
		// FERROR is capped at 100 characters: a 150-character message keeps its first 100, while
		// the full text still goes to FERROR_TAG.
		if (errorTag.length() > 100) {
			return errorTag.substring(0, 100);
		}
		return errorTag;
	}
	
	/**
	 * 根据当前时间和获取日期偏移量拼接查询时间
	 * @param daysBefore
	 * @return 时间戳
	 */
	public static long getTimeStampByDaysBefore(Integer daysBefore) {
		// Any range other than 7 means the last 24 hours, i.e. now minus 86,400,000 ms.
		long defaultTime = System.currentTimeMillis() - 1000L*60*60*24;
		if (daysBefore == 7) {
			Calendar calendar = Calendar.getInstance();
			// For 7 the cutoff is midnight six days back, so today plus the six previous days give
			// seven calendar days. Calling it on the 10th at 15:00 gives the 4th at 00:00
			// (milliseconds left as they were).
			calendar.add(Calendar.DAY_OF_MONTH, -6);
			calendar.set(Calendar.HOUR_OF_DAY, 0);
			calendar.set(Calendar.MINUTE, 0);
			calendar.set(Calendar.SECOND, 0);
			return calendar.getTimeInMillis();
		}
		return defaultTime;
	}
}
