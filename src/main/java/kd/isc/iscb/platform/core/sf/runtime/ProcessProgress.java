/*
 * Reports a running flow's progress on a repeating schedule, resubmitting itself every INTERVAL
 * while the runtime runs and updateProgress returns true. A false result stops the cycle. Errors
 * are retried up to three times in a row, and any success resets the count.
 */
package kd.isc.iscb.platform.core.sf.runtime;

import java.util.UUID;

import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 流程运行时上报进度
 */
class ProcessProgress implements DaemonTask {
    protected static final int INTERVAL = 13; // 定时任务执行间隔
    private String id = UUID.randomUUID().toString();
    private FlowRuntime runtime;
    private int tryCount = 0;

    ProcessProgress(FlowRuntime runtime) {
        this.runtime = runtime;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void run() {
        if (runtime.isRunning()) {
            try {
                if (ProcessRuntime.updateProgress(runtime)) {
                    ScheduleManager.submit(this, INTERVAL);
                }
                tryCount = 0;
            } catch (Exception e) {
                // Example: failures 1 to 3 resubmit, the fourth gives tryCount 4 and the task
                // stops.
                if (++tryCount <= 3) {
                    ScheduleManager.submit(this, INTERVAL);
                }
            }
        }
    }
}
