/*
 * Keeps per-account, in-memory timing statistics for executed scripts, rules and service flows.
 * Each resource is keyed by entity type, primary key and title, and recordOnce adds to its entry.
 * initConsumeRecordJob starts an hourly LightTask that swaps each account's map for an empty one
 * and batch-inserts the old entries with at least one call into t_isc_res_consume_stat. The task
 * then resubmits itself. clear drops the account's unsaved statistics.
 */
package kd.isc.iscb.platform.core.consume;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.consume.res.ResConsumeItem;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Triple;

public class IscConsumeInfo {
    /**
     * Outer key is the account ID from the request context; inner maps are concurrent because
     * recordOnce and the save job touch them from different threads.
     */
    private static final ConcurrentHashMap<String, Map<Triple<String, Object, String>, ResConsumeItem>> cache = new ConcurrentHashMap<>();

    public static Map<Triple<String, Object, String>, ResConsumeItem> get() {
        String account = RequestContext.get().getAccountId();
        Map<Triple<String, Object, String>, ResConsumeItem> map = cache.get(account);
        if (map != null) {
            return map;
        }
        // putIfAbsent plus a fresh get makes concurrent first callers for an account share
        // whichever map won the race.
        cache.putIfAbsent(account, new ConcurrentHashMap<>());
        return cache.get(account);
    }

    /**
     * 部署作业
     */
    public static void initConsumeRecordJob() {
        // The value 60 * 60 = 3600 is the schedule delay; the job resubmits itself with the same
        // value after every run.
        ScheduleManager.submit(createJob(), 60 * 60);
    }

    /**
     * 轻量级任务，每小时1次
     */
    public static LightTask createJob() {
        return new LightTask() {
            // Account ID plus the anonymous class name gives one job ID per account, captured when
            // the job is created, so createJob must run inside that account's request context.
            private String id = RequestContext.get().getAccountId() + getClass().getName();

            @Override
            public String getId() {
                return id;
            }

            @Override
            public void run() {
                String accountId = RequestContext.get().getAccountId();
                // put installs an empty map and returns the old one in one step, so records
                // arriving during the save land in the new map and are written next round.
                Map<Triple<String, Object, String>, ResConsumeItem> current = cache.put(accountId, new ConcurrentHashMap<Triple<String, Object, String>, ResConsumeItem>());
                try {
                    // The previous map is null when nothing was recorded for this account since
                    // start-up.
                    if (current != null) {
                        IscConsumeInfo.update(current);
                    }
                } catch (Exception e) {
                    logger.warn("保存集成云脚本/值转换规则耗时信息失败", e);
                } finally {
                    // Resubmission sits in finally so a failed save does not stop the hourly
                    // cycle.
                    ScheduleManager.submit(this, 60 * 60);
                }
            }
        };
    }

    private static void update(Map<Triple<String, Object, String>, ResConsumeItem> itemMap) {
        String sql;
        List<List<Object>> insertParams;
        List<Integer> types;
        sql = "INSERT INTO t_isc_res_consume_stat (fid,fres_type,fres_number,fremark,ftotal_consume_time,ftotal_invoke_count,favg_consume_time,frecord_time) VALUES(?,?,?,?,?,?,?,?)";
        insertParams = getInsertParams(itemMap);
        // The eight JDBC types follow the column order in the SQL and must match the value order
        // built in innerGetItemParams.
        types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.INTEGER, Types.INTEGER, Types.TIMESTAMP);
        saveConsumeStat(sql, insertParams, types);
    }

    /**
     * 将耗时记录转换为批量插入参数，跳过未调用过的记录
     */
    private static List<List<Object>> getInsertParams(Map<Triple<String, Object, String>, ResConsumeItem> itemMap) {
        List<List<Object>> insertParams = new ArrayList<>(itemMap.size());
        for (Map.Entry<Triple<String, Object, String>, ResConsumeItem> itemEntry : itemMap.entrySet()) {
            ResConsumeItem item = itemEntry.getValue();
            List<Object> values = innerGetItemParams(item);
            if (values != null) {
                insertParams.add(values);
            }
        }
        return insertParams;
    }

    private static List<Object> innerGetItemParams(ResConsumeItem item) {
        long millis = System.currentTimeMillis();
        int invokeTimes = D.i(item.getInvokeTimes());
        // Entries never called are skipped, which also keeps the average below from dividing by
        // zero.
        if (invokeTimes <= 0) {
            return null;
        }
        Timestamp now = new Timestamp(millis);
        long id = IDService.get().genLongId();
        String res_type = D.s(item.getEntityType());
        String res_number = item.getEntityNummber();
        String remark = D.s(item.getResRemark());
        // A null remark becomes an empty string before insert.
        String res_remark = remark == null ? "" : remark;
        long totalTimeSpan = D.l(item.getTotalTimeSpan());
        // Integer division truncates; for example, a total of 1000 over 3 calls stores 333.
        long avgTime = totalTimeSpan / invokeTimes;
        return Arrays.asList(id, res_type, res_number, res_remark, totalTimeSpan, invokeTimes, avgTime, now);
    }

    private static void saveConsumeStat(String sql, List<List<Object>> insertParams, List<Integer> types) {
        // With nothing to insert, no connection is opened.
        if (!insertParams.isEmpty()) {
            Connection cn = TX.getConnection("ISCB", false);
            try {
                DbUtil.executeBatch(cn, sql, insertParams, types);
            } finally {
                // The connection is closed in finally, so it is released even when the batch
                // throws.
                DbUtil.close(cn, true);
            }
        }
    }

    /**
     * 简单地记录一次采集
     *
     * @param start  开始时间
     * @param entity 实体
     * @param title  标题
     */
    public static void recordOnce(long start, DynamicObject entity, String title) {
        Map<Triple<String, Object, String>, ResConsumeItem> map = get();
        // Stats are grouped by entity type name, primary key and title; the number is stored only
        // when the entry is first created.
        innerRecord(start, entity.getDataEntityType().getName(), entity.getString("number"), title, entity.getPkValue(), map);
    }


    /**
     * 简单地记录一次采集
     *
     * @param start 开始时间
     * @param flow  流程
     * @param title 标题
     */
    public static void recordOnce(long start, Flow flow, String title) {
        Map<Triple<String, Object, String>, ResConsumeItem> map = get();
        Map<String, Object> attributes = flow.getAttributes();
        // Flows are recorded under the fixed type "isc_service_flow", with number and ID read from
        // the flow's attributes "flow_number" and "flow_id".
        innerRecord(start, "isc_service_flow", D.s(attributes.get("flow_number")), title, attributes.get("flow_id"), map);
    }

    private static void innerRecord(long start, String entityType, String flowNumber, String title, Object pkValue, Map<Triple<String, Object, String>, ResConsumeItem> map) {
        Triple<String, Object, String> triple = new Triple<>(entityType, pkValue, title);
        ResConsumeItem item = map.get(triple);
        if (item == null) {
            // Same race handling as get(): whichever item wins is reused, so its flowNumber comes
            // from the first recorder.
            map.putIfAbsent(triple, new ResConsumeItem(entityType, flowNumber, title));
            item = map.get(triple);
        }
        item.recordOnce(start);
    }

    public static void clear() {
        String account = RequestContext.get().getAccountId();
        // The next get() creates a fresh empty map; anything recorded since the last save is not
        // written.
        cache.remove(account);
    }

    private static Log logger = LogFactory.getLog(DataCopyTask.class);
}
