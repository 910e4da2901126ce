/*
 * Counts API invocations per tenant account in memory and periodically adds those counts to the
 * T_ISC_API_INVOKE_STAT table; it also records each API's publish state there.
 * createOrUpdateInvokeStat with a failure flag bumps the in-memory counters of one API. A
 * repeating task created by initTimerTask drains every changed counter into one batch UPDATE and
 * inserts rows for ids that UPDATE did not match. The overload taking an ApiState writes the state
 * straight to the table, inserting a zero-count row when the id is new. The cache is keyed by
 * account id, then by the API's id, which is also the table's FID.
 */
package kd.isc.iscb.platform.core.apis;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DbUtil;

/**
 * API接口调用次数统计逻辑类
 */
public class ApiInvokeStat {
	private static Log logger = LogFactory.getLog(ApiInvokeStat.class);
    /**
     * Shared by all threads: maps an account id to a map from API id (the row FID) to that API's
     * pending counters.
     */
    private static ReadLockFreeMap<String, ReadLockFreeMap<Long, ApiInvokeStatInfo>> local_cache
            = new ReadLockFreeMap<String, ReadLockFreeMap<Long, ApiInvokeStatInfo>>(20);


    /**
     * Returns the current account's counter map. Only when no map was cached does it create one
     * and submit a refresh task bound to the map that putIfAbsent returns, so each created map
     * gets one refresh loop.
     */
    public static Map<Long, ApiInvokeStatInfo> initTimerTask(){
        String account = getAccount();
        ReadLockFreeMap<Long, ApiInvokeStatInfo> accountApiInfo = local_cache.get(account);
        if(accountApiInfo == null) {
            accountApiInfo = local_cache.putIfAbsent(account, new ReadLockFreeMap<Long, ApiInvokeStatInfo>());
            // 300 is the delay handed to the scheduler before the first flush; the task later
            // resubmits itself with the same delay.
            ScheduleManager.submit(refreshCountJob(accountApiInfo), 300);// 首次提交定时刷新任务
        }
        return accountApiInfo;
    }

    /**
     * The task keeps a reference to one account map and a random id, which getId returns to the
     * scheduler.
     */
    private static Task refreshCountJob(final Map<Long, ApiInvokeStatInfo> accountApiInfo) {
        return new LightTask() {
            private String id = UUID.randomUUID().toString();

            public void run() {
                // The task flushes only while the account's cached map is still the one it was
                // built for. Otherwise it neither flushes nor resubmits itself, so that loop ends.
                if(initTimerTask() == accountApiInfo){
                    try {
                        List<List<Object>>  updateParams = new ArrayList<List<Object>>( 20);
                        for( Entry<Long, ApiInvokeStatInfo> entry : accountApiInfo.entrySet()){
                            List<Object> param = getUpdateParam(entry);
                            // An empty list means this API had no calls since the last flush, so
                            // it is left out of the batch.
                            if(param.size() > 0) {
                                updateParams.add(param);
                            }
                        }
                        if(updateParams.size() > 0){
                            updateCount(updateParams);
                        }
                    } catch (Exception e) {
                        logger.error("定时更新API接口调用统计数据失败，原因：" + e.getMessage(), e);
                    } finally {
                        // The resubmit happens in finally, so a failed flush does not stop the
                        // periodic cycle.
                        ScheduleManager.submit(this,300);// 再次提交，周期性刷新调用统计数据
                    }
                }
            }

            public String getId() {
                return id;
            }
        };
    }

    /**
     * Drains one counter into a row ordered like the UPDATE placeholders: update time, type,
     * number, name, total, success, failed, last invoke time, and finally the map key as FID.
     * isChanged clears the flag as it reads it, and both counts are zeroed as they are read.
     */
    private static List<Object> getUpdateParam(Entry<Long, ApiInvokeStatInfo> entry){
    	ApiInvokeStatInfo apiInvokeInfo = entry.getValue();
        if(apiInvokeInfo.isChanged()){
            long totalCount = apiInvokeInfo.getAndResetTotalCount();
            long failedCount = apiInvokeInfo.getAndResetFailedCount();
            // Success is derived. With 5 calls since the last flush, 2 of them failed, the row
            // adds 5, 3 and 2 to the three count columns.
            long successCount = totalCount - failedCount;
            Timestamp updateTime = new Timestamp(System.currentTimeMillis());
            Timestamp lastInvokeTime = apiInvokeInfo.getLastInvokeTime();
            return Arrays.asList(updateTime, apiInvokeInfo.getApiType(), apiInvokeInfo.getApiNumber(),
            		apiInvokeInfo.getApiName(), totalCount, successCount, failedCount, lastInvokeTime, entry.getKey());
        }
        return Collections.emptyList();
    }

    private static void updateCount(List<List<Object>> updateParams) {
        String account = getAccount();
        // A lock named after the account is held across the update and the follow-up insert, so
        // flushes of the same account run one at a time.
        try(DLock lock = DLock.create("/isc/iscb/api_invoke_stat/" + account).fastMode()) {
            lock.lock();
            {
                // Counts are added to the stored values rather than overwriting them, because each
                // batch carries only the delta since the previous flush.
                String batchUpdateSql = "UPDATE T_ISC_API_INVOKE_STAT" +
                        " SET FUPDATE_TIME = ?," +
                        "FAPI_TYPE = ?," +
                        "FAPI_NUMBER = ?," +
                        "FAPI_NAME = ?," +
                        "FINVOKE_COUNT=FINVOKE_COUNT+ ?," +
                        "FSUCCESS_COUNT=FSUCCESS_COUNT+ ?," +
                        "FFAILED_COUNT=FFAILED_COUNT+ ?," +
                        "FLAST_INVOKE_TIME = ? " +
                        "WHERE FID = ?";
                List<Integer> types = Arrays.<Integer>asList(Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR,
                		Types.VARCHAR, Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.TIMESTAMP, Types.BIGINT);
                Connection cn = getConnection();
                try {
                    // ints holds one affected-row count per parameter row, in the same order as
                    // updateParams.
                    int[] ints = DbUtil.executeBatch(cn, batchUpdateSql, updateParams, types);
                    createInvokeStat(cn, updateParams, ints);
                } finally {
                    DbUtil.close(cn, true);
                }
            }
        }
    }

    private static void createInvokeStat(Connection cn, List<List<Object>> updateParams, int[] ints) {
        List<List<Object>> insertParams = new ArrayList<List<Object>>(20);
        for(int i=0;i<ints.length;i++){
            // A count of 0 means no row has that FID yet. The matching update row is reshaped into
            // an insert, which runs on the same connection.
            if(ints[i] == 0){
                List<Object> param = updateParams.get(i);
                insertParams.add(getInsertParams(param));
            }
        }
        if(insertParams.size() > 0){
            createStat(cn, insertParams);
        }
    }

    /**
     * Every row inserted here gets the literal FAPI_STATE 1. Its counts start at the flushed
     * deltas rather than at zero.
     */
    private static void createStat(Connection cn, List<List<Object>> insertParams) {
        String batchInsertSql = "INSERT INTO T_ISC_API_INVOKE_STAT" +
                " (FUPDATE_TIME," +
                "FAPI_TYPE," +
                "FAPI_NUMBER," +
                "FAPI_NAME," +
                "FINVOKE_COUNT," +
                "FSUCCESS_COUNT," +
                "FFAILED_COUNT," +
                "FLAST_INVOKE_TIME," +
                "FID," +
                "FCREATE_TIME," +
                "FAPI_STATE) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?,1)";
        List<Integer> insetTypes = Arrays.<Integer>asList( Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR,
        		Types.VARCHAR, Types.BIGINT, Types.BIGINT, Types.BIGINT, Types.TIMESTAMP, Types.BIGINT, Types.TIMESTAMP, Types.VARCHAR);
        DbUtil.executeBatch(cn, batchInsertSql, insertParams, insetTypes);
    }

    /**
     * The nine update values already match the first nine insert columns, FID included. The update
     * time is appended again as FCREATE_TIME, which gives ten values for the ten placeholders.
     */
    private static List<Object> getInsertParams(List<Object> updateParam) {
        List<Object> insertParam = new ArrayList<>(10);
        insertParam.addAll(updateParam);
        Object updateTime = updateParam.get(0);
        insertParam.add(updateTime);
        return insertParam;
    }

    /**
     * 刷新接口调用统计参数
     * @param apiObj 接口元数据信息对象
     * @param failed 本次调用是否失败
     */
	public static void createOrUpdateInvokeStat(DynamicObject apiObj, boolean failed) {
		// This path only touches memory: the counters reach the database when the account's
		// refresh task next flushes. An Exception here is logged rather than thrown, so recording
		// a call does not fail the invocation itself.
		try {
            String account = getAccount();
            Map<Long, ApiInvokeStatInfo> accountApiInfo = local_cache.get(account);
            if(accountApiInfo == null) {
                accountApiInfo = local_cache.putIfAbsent(account, new ReadLockFreeMap<Long, ApiInvokeStatInfo>());
            }
            long apiId = getInvokeStatId(apiObj);
            ApiInvokeStatInfo statInfo = accountApiInfo.get(apiId);
            if(statInfo == null){
                statInfo = accountApiInfo.putIfAbsent(apiId, new ApiInvokeStatInfo(apiObj));
            }
            // Every call counts toward the total, and failed calls also count toward the failure
            // count; success is derived from the two at flush time.
            statInfo.incTotalCount();
            if(failed){
                statInfo.incFailedCount();
            }
		} catch (Exception e) {
			logger.error("更新API调用次数统计计数器失败，原因：" + e.getMessage(), e);
		}
	}


    /**
     * 插入或更新API接口状态发布信息
     * @param apiObject 接口元数据对象
     * @param state 发布状态
     */
    public static void createOrUpdateInvokeStat(DynamicObject apiObject, ApiState state) {
    	// Check then write. A missing FID gets a fresh row with zero counts, while an existing row
    	// has only its state and update time changed, leaving its counters untouched.
    	long invokeStatId = getInvokeStatId(apiObject);
    	if(!isExistInvokeState(invokeStatId)){
    		createInvokeStat(apiObject, invokeStatId, state);
    	} else {
    		updateState(invokeStatId, state);
    	}
    }

    /**
     * FCREATE_TIME and FUPDATE_TIME take the same timestamp. FLAST_INVOKE_TIME is not set, since
     * no invocation has been counted for this row yet.
     */
    private static void createInvokeStat(DynamicObject apiObject, long invokeStatId, ApiState state) {
    	String insertSql = "INSERT INTO T_ISC_API_INVOKE_STAT"
    			+ " (FID,FAPI_TYPE,FAPI_NUMBER,FAPI_NAME,FINVOKE_COUNT,FSUCCESS_COUNT,FFAILED_COUNT,FAPI_STATE,FCREATE_TIME,FUPDATE_TIME)"
    			+ " VALUES(?,?,?,?,0,0,0,?,?,?)";
    	String apiType = apiObject.getDataEntityType().getName();
        String apiName = apiObject.getString("name");
        String apiNumber = apiObject.getString("number");
        Timestamp now = new Timestamp(System.currentTimeMillis());
        List<Object> values = Arrays.<Object>asList(invokeStatId, apiType, apiNumber, apiName, state.getState(), now, now);
        List<Integer> types = Arrays.<Integer>asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.TIMESTAMP, Types.TIMESTAMP);
		Connection cn = getConnection();
		try {
			DbUtil.executeUpdate(cn, insertSql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}

	private static boolean isExistInvokeState(long invokeStatId){
		String selectSql = "SELECT COUNT(FID) FROM T_ISC_API_INVOKE_STAT WHERE FID = ?";
		List<Object> values = Collections.<Object>singletonList(invokeStatId);
        List<Integer> types = Collections.<Integer>singletonList(Types.BIGINT);
        long count = 0;
		Connection cn = getConnection();
        try {
			count = DbUtil.executeCount(cn, selectSql, values, types);
		} finally {
			DbUtil.close(cn);
		}
        return count > 0 ? true : false;
	}
	
	private static void updateState(long invokeStatId, ApiState state) {
		String updateSql = "UPDATE T_ISC_API_INVOKE_STAT SET FAPI_STATE = ?,FUPDATE_TIME = ? WHERE FID = ?";
		List<Object> values = Arrays.<Object>asList(state.getState(), new Timestamp(System.currentTimeMillis()), invokeStatId);
        List<Integer> types = Arrays.<Integer>asList(Types.VARCHAR, Types.TIMESTAMP, Types.BIGINT);
		Connection cn = getConnection();
		try {
			DbUtil.executeUpdate(cn, updateSql, values, types);
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
    /**
     * 获取ISCB数据库连接
     */
    private static Connection getConnection(){
        // Connections come from the ISCB route, and each caller closes the one it gets in its
        // finally block.
        return TX.getConnection("ISCB", false, new String[0]);
    }
	
    private static long getInvokeStatId(DynamicObject apiObj) {
        // The API object's id serves as both the statistics row FID and the inner cache key.
        return apiObj.getLong("id");
    }
    
    private static String getAccount(){
        // The account id from the current request context scopes both the cache entry and the lock
        // name.
        return RequestContext.get().getAccountId();
    }
}
