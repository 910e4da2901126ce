/*
 * Purges old job instance rows once an hour. Rows in COMPLETE or TERMINATED last modified over an
 * hour ago, and FAILED rows older than a week, are deleted from t_isc_job_inst. The task then
 * resubmits itself to ScheduleManager.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;

/**
 * 删除数据库多余的任务
 */
public class JobCleaner implements Task, Const {

    @Override
    public void run() {
        try {
            String sql = "DELETE FROM t_isc_job_inst WHERE (fstate in ('COMPLETE','TERMINATED') AND fmodified_time<=?) OR (fstate='FAILED' AND fmodified_time<=?)";
            long now = System.currentTimeMillis();
            Timestamp t1 = new Timestamp(now - 3600000); // 已完成任务保留一小时
            // 604800000 ms is 7 × 24 × 3600 × 1000, one week.
            Timestamp t2 = new Timestamp(now - 604800000); // 超过一周的失败任务
            Connection cn = TX.getConnection("ISCB", false);
            try {
                DbUtil.executeUpdate(cn, sql, Arrays.asList(t1, t2), Arrays.asList(Types.TIMESTAMP, Types.TIMESTAMP));
            } finally {
                DbUtil.close(cn, true);
            }
        } catch (Throwable e) {
            logger.warn("isc_job_cleaner_failed", e);
        }
        // This sits outside the try, so a failed delete is only logged and the next hourly run is
        // still scheduled.
        ScheduleManager.submit(this, 3600); // 每小时执行一次
    }

    private String id = UUID.randomUUID().toString();

    private static Log logger = LogFactory.getLog(JobCleaner.class);

    @Override
    public String getId() {
        return id;
    }

}
