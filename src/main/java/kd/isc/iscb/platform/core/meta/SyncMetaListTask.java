/*
 * Starts a metadata-list sync for a data source unless isc_sync_meta_log already shows a live run
 * for it, and ages out stale running logs while checking.
 */
package kd.isc.iscb.platform.core.meta;

import java.sql.Timestamp;
import java.time.LocalDateTime;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;

public class SyncMetaListTask {
    private static final String FIELD_MESSAGE = "message";
    private static final String FIELD_MODIFY_TIME = "modify_time";
    private static final String FIELD_STATE = "state";

    /**
     * Returns false without submitting when a run is live; otherwise submits a job titled with the
     * data source's number and returns true.
     */
    public static boolean start(long dataSourceId, boolean syncAll, String pageId) {
        if (isRunning(dataSourceId)) {
            return false;
        }
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(dataSourceId, "isc_data_source", "number");
        String number = dataSource.getString("number");
        Job job = SyncMetaJobFactory.createJob(dataSourceId, number);
        JobEngine.submit(job);

        return true;
    }

    // 已存在未启动任务、正在执行中的任务才算
    public static boolean isRunning(Object dataSourceId) {
        // Only logs in state R for this data source are examined; the first one still judged live
        // ends the loop.
        QFilter filter = new QFilter(FIELD_STATE, "=", "R");
        filter.and(new QFilter("data_source", "=", dataSourceId));

        DynamicObject[] logs = BusinessDataServiceHelper.load("isc_sync_meta_log", "id, state, create_time, modify_time, message", new QFilter[]{filter});

        for (DynamicObject log : logs) {
            Timestamp modifyTime = (Timestamp) log.get(FIELD_MODIFY_TIME);
            // A log not modified for over 30 minutes (1,800,000 ms) is marked F and saved; a null
            // modify_time skips this test and goes to the age check.
            if (modifyTime != null && System.currentTimeMillis() - modifyTime.getTime() > 1000 * 60 * 30) {
                log.set(FIELD_STATE, "F");
                log.set(FIELD_MESSAGE, "超过30分钟未更新状态，任务失败");
                log.set(FIELD_MODIFY_TIME, Timestamp.valueOf(LocalDateTime.now()));
                SaveServiceHelper.save(new DynamicObject[]{log});
            } else {
                Timestamp createTime = (Timestamp) log.get("create_time");
                long internal = System.currentTimeMillis() - createTime.getTime();
                // A log created less than 5 hours ago (18,000,000 ms) counts as running; an older
                // one is marked T and saved, and the loop moves on.
                if (internal < 1000 * 60 * 60 * 5) {
                    return true;
                } else {
                    log.set(FIELD_STATE, "T");
                    log.set(FIELD_MODIFY_TIME, Timestamp.valueOf(LocalDateTime.now()));
                    log.set(FIELD_MESSAGE, "超时提前终止");
                    SaveServiceHelper.save(new DynamicObject[]{log});
                }
            }
        }
        return false;
    }


}
