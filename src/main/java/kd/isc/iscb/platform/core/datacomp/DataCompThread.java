/*
 * Runs one data comparison execution as a schedulable job, keyed by the execution id. run takes a
 * distributed lock named after that id. The job that gets the lock loads the execution record,
 * builds a DataCompRunner and runs it; a job that does not get it records a waiting state and
 * resubmits itself to JobEngine fifteen seconds later. The outcome is written to t_isc_job_inst as
 * COMPLETE, TERMINATED or FAILED, and failures are also reported through DataCompTaskState and
 * DataCompTask. The progress and summary methods read the runner's Counter and return blank or
 * default results until init has created the runner.
 */
package kd.isc.iscb.platform.core.datacomp;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.factory.DataCompFactory;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCompThread implements Job {
    /**
     * Execution record loaded by init; it stays null until then, so toString falls back to the id.
     */
    private DynamicObject execution;
    private long executionId;
    /**
     * Created once by init; every progress and summary method reaches it through getCounter, which
     * returns null while it is unset.
     */
    private DataCompRunner runner;
    /**
     * State passed to DataCompTaskState when starting or waiting; it starts as "C" and becomes "W"
     * only after DataCompTaskState.setWaiting accepts the change.
     */
    private String state = "C";
    /**
     * Execution number used in log messages; empty until init loads the record.
     */
    private String number = "";
    private String title;

    /**
     * Shared factory returned by getFactory; its restore rebuilds a job from the id string kept in
     * param.
     */
    public static final DataCompFactory FACTORY = new DataCompFactory();

    /**
     * 参数只保存executionId，任务恢复时会根据执行记录恢复执行环境
     */
    private String param;

    public DataCompThread(long excution_id, IProgressRefresher manager) {
        this.executionId = excution_id;
        this.param = String.valueOf(executionId);
    }

    public String getId() {
        return String.valueOf(executionId);
    }

    public long getExecutionId() {
        return executionId;
    }

    /**
     * DataCompFactory.restore uses this constructor when a saved job is recreated from its title
     * and param.
     */
    public DataCompThread(long executionId, String title) {
        this.executionId = executionId;
        this.param = String.valueOf(executionId);
        this.title = title;
    }

    public DataCompThread(long executionId) {
        this(executionId, "数据对比");
    }

    /**
     * Returns "done/total". With auto compensation on, completed rows are halved while comparing,
     * and once completed equals total the compensation counts are added to both sides. For
     * example, total 100 with 40 completed gives "20/100"; at 100 completed with 30 compensation
     * rows, 10 succeeded and 2 failed, it gives "112/130". Before the runner exists it returns an
     * empty string.
     */
    @Override
    public String refreshProgress() {
        Counter counter = getCounter();
        if (counter != null) {
            int successCount = counter.getSuccess_count();
            int failedCount = counter.getFailed_count();
            int notExistCount = counter.getNot_exist_count();
            int completed_count = successCount + failedCount + notExistCount;
            int total_count = counter.getTotal_count();
            int count = completed_count;
            if (runner.getParam().isFlag()) {
                count = completed_count / 2;

                if (completed_count == total_count) {
                    total_count += counter.getSyn_total_count();
                    count = completed_count + counter.getSyn_err_count() + counter.getSyn_suc_count();
                }
            }
            return count + "/" + total_count;
        }
        return "";
    }

    private Counter getCounter() {
        if (runner == null) {
            return null;
        }
        return runner.getParam().getCounter();
    }

    @Override
    public String getJobSummary() {
        Counter counter = getCounter();
        if (counter == null) {
            return "";
        }
        int srcTotal = counter.getTotal_count();
        int noExist = counter.getNot_exist_count();
        int noUpdate = counter.getNot_update_count();

        StringBuilder sb = new StringBuilder();
        sb.append("源单行数： ").append(srcTotal).append("行;  ");
        sb.append("目标单缺失行数：").append(noExist).append("行;  ");
        sb.append("目标单未更新行数：").append(noUpdate).append("行。\r\n");
        if (runner.getParam().isFlag()) {
            int syn_total_count = counter.getSyn_total_count();
            int syn_suc_count = counter.getSyn_suc_count();
            int syn_err_count = counter.getSyn_err_count();
            sb.append("补偿行数： ").append(syn_total_count).append("行;  ");
            sb.append("补偿成功行数：").append(syn_suc_count).append("行;  ");
            sb.append("补偿失败行数：").append(syn_err_count).append("行。");
        }
        return sb.toString();
    }

    @Override
    public Progress getRealtimeProgress() {
        Counter counter = getCounter();
        if (counter == null) {
            return new Progress(10000, 0, "数据对比进行中...");
        }

        int successCount = counter.getSuccess_count();
        int failedCount = counter.getFailed_count();
        int notExistCount = counter.getNot_exist_count();
        int completed_count = successCount + failedCount + notExistCount;
        int total_count = counter.getTotal_count();
        int count = completed_count;
        String desc = "数据对比进行中...";
        if (runner.getParam().isFlag()) {
            count = completed_count / 2;
            if (completed_count == total_count) {
                desc = "数据补偿进行中...";
                total_count += counter.getSyn_total_count();
                count = completed_count + counter.getSyn_err_count() + counter.getSyn_suc_count();
            }
        }

        // A zero total is reported as 10000, so the total passed to Progress is never zero. The
        // same value serves as the placeholder before init.
        return new Progress(total_count == 0 ? 10000 : total_count, count, desc);
    }

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        return "数据对比_" + param;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public void run() {
        // The lock path includes the execution id, so jobs for different executions do not block
        // each other. try-with-resources releases the lock after doDataComp returns or throws, and
        // a failed tryLock sends the job to delay instead.
        try (DLock lock = DLock.create("/isc/iscb/data_comp/" + executionId).fastMode()) {
            if (lock.tryLock()) {
                doDataComp();
            } else {
                delay();
            }
        }
    }

    private void setParsed(long id, String status, String remark) {
        // The remark is cut to 255 characters before the update, and the connection is closed in
        // finally even when the update fails.
        String sql = "UPDATE t_isc_job_inst SET fstate=?, fremark=? WHERE fid=?";
        Connection cnn = TX.getConnection("ISCB", false);
        try {
            DbUtil.executeUpdate(cnn, sql, Arrays.asList(status, StringUtil.trim(remark, 255), id),
                    Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
        } finally {
            DbUtil.close(cnn, true);
        }
    }

    /**
     * Each outcome is written to the job instance row before the error is rethrown, so the caller
     * of run still sees the failure. Cancellation is recorded as TERMINATED and skips the failure
     * logging and marking that other errors get.
     */
    private void doDataComp() {
        try {
            init();
            doJob();
            setParsed(executionId, "COMPLETE", "对比完成。。。");
        } catch (Throwable e) {
            if (e instanceof TaskCancelException) {
                setParsed(executionId, "TERMINATED", "对比撤销。。。");
            } else {
                setParsed(executionId, "FAILED", "对比失败。。。");
                handleUnexpectedError(e);
            }
            throw e;

        }
    }

    private void doJob() {
        // execute runs only when DataCompTaskState.setStarting returns true for this id and state;
        // otherwise doJob returns without running anything.
        if (DataCompTaskState.setStarting(executionId, state)) {
            execute();
        }
    }

    /**
     * Errors here are logged and reported instead of thrown, so a failed postponement does not
     * escape from run.
     */
    private void delay() {
        try {
            // The job is resubmitted only if the waiting state was recorded, so a job whose state
            // could not change is not queued again.
            if (setWaiting()) {
                reschedule();
            }
        } catch (Throwable e) {
            handleUnexpectedError(e);
        }
    }

    /**
     * Logs the error with id and number, then marks the execution failed. If that direct update
     * returns false, the same update is retried in a background task.
     */
    private void handleUnexpectedError(Throwable e) {
        logger.warn("data_comp_exection_unexpected_failure. id=" + executionId + ", number=" + number, e);
        if (!DataCompTaskState.setFailed(executionId)) {
            asyncTrySetFailed(executionId, execution, e);
        }
    }

    private void execute() {
        // A DataCompTaskState task for this runner is submitted before the runner starts.
        ScheduleManager.submit(new DataCompTaskState(runner), 2);
        try {
            runner.run();
            DataCompTask.setSuccess(runner.getParam());
        } catch (Throwable error) {
            // The error is saved to the error log and the execution is marked failed before
            // rethrowing, so doDataComp then also writes FAILED or TERMINATED to the job instance
            // row.
            errorHandle(execution, runner, error);
            throw error;
        }
    }

    private void init() {
        // Loads only on the first call; later calls reuse the same execution, number and runner.
        if (runner == null) {
            execution = BusinessDataServiceHelper.loadSingle(executionId, "isc_data_comp_exe");
            number = execution.getString("number");
            runner = new DataCompRunner(execution);
        }
    }

    private void errorHandle(DynamicObject execution, DataCompRunner runner, Throwable error) {
        DataCompTask.saveErrorLog(runner.getParam(), error, null, null, null, null);
        DataCompTask.setFailed(runner.getParam(), error, true);
    }

    private static void asyncTrySetFailed(long executionId, DynamicObject execution, Throwable error) {
        ScheduleManager.submit(new LightTask() {
            @Override
            public void run() {
                DataCompTaskState.setFailed(executionId);
            }

            @Override
            public String getId() {
                return id;
            }

            // A random id per task, so each retry task submitted here has its own id.
            private String id = UUID.randomUUID().toString();
        }, 3);
    }

    private void reschedule() {
        // The next attempt is scheduled 15000 ms, that is fifteen seconds, from now.
        long scheduledTime = System.currentTimeMillis() + 15000;
        JobEngine.submit(this, new Timestamp(scheduledTime));
    }

    private boolean setWaiting() {
        if (DataCompTaskState.setWaiting(executionId, state)) {
            state = "W";
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return D.s(execution == null ? executionId : execution.get("number"));
    }

    private static Log logger = LogFactory.getLog(DataCompThread.class);
}
