/*
 * Defines the contract every scheduled job implements, plus its progress record and post-run
 * actions. The engine calls runX(), which by default calls run() and returns Returns.DEFAULT; its
 * postHandle marks the job complete in JobState. Returns.delay reschedules the job instead, and
 * DESTRUCTION deletes it through JobState. Progress holds work counts, a state, a description and
 * an optional stack trace, and round-trips through a compact JSON map.
 */
package kd.isc.iscb.platform.core.job;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * <pre>
 * 封装任务. 一般地, 我们只需要实现一个 Job 即可.
 * 但是在一种情况下你需要实现一个 DaemonTask (实现 Task 接口, 通过 TaskEngine 启动线程回调 run 方法)
 * 由于任务分发机制支持远距离调度，即在一个Job在某台机器上运行，但并没有占用该台机器的运行线程，而是通过利用 BOS 分布式缓存去唤醒另一台空闲机器的另一个线程去执行。
 * 鉴于该机制本身实现比较复杂，我们提供一个 DaemonTask 接口, 该类型提交到 ScheduleManager 之后将在同一台机器被调度执行
 * </pre>
 */
public interface Job {

    /**
     * 返回任务执行参数
     */
    String getParam();

    /**
     * 任务标题, 友好名称
     */
    String getTitle();

    /**
     * 实现该方法将阻止任务被分发到不同的机器上
     */
    default boolean isLightTask() {
        return false;
    }

    /**
     * 具有相同互斥量值的不能同时执行
     */
    default long getMutex() {
        return 0;
    }

    /**
     * 获得工厂类, 根据工厂方法获得封装了该任务的 ManagedProxy
     */
    JobFactory getFactory();

    /**
     * 启动任务
     */
    void run();

    /**
     * 执行任务并返回后处理方式, 默认调用 run 后返回 {@link Returns#DEFAULT}.
     *
     * @return 执行完毕后调用其 postHandle 方法
     */
    default Returns runX() {
        // Implementations may override this to pick another post action or to reschedule
        // themselves, as the cron job does.
        run();
        return Returns.DEFAULT;
    }

    /**
     * <pre>
     * 规范化输出 Job 执行情况.
     *  1. 返回 null 表示当前 Job 将被监控.
     *  2. 返回一个空字符串 "" 将清空 Job 状态并停止监控.
     *  3. 返回一个非空文本将视为新的状态信息已经被更新.
     * </pre>
     */
    default String refreshProgress() {
        return null;
    }

    /**
     * 任务所有者 ID, 重启后此值不能改变.
     */
    default long getOwnerId() {
        // 任务的 Owner 默认是类名
        return -Math.abs(Hash.mur(getClass().getName()));
    }

    /**
     * 任务执行实时进度
     */
    default Progress getRealtimeProgress() {
        return null;
    }

    /**
     * 提供给用户看任务执行结果的总结.<br>
     * 内容通过eventlog写入., 所以非空字符串将自动写入任务一次eventlog
     */
    default String getJobSummary() {
        return null;
    }

    @SuppressWarnings("unused")
    final class Progress {

        private long totalWork;
        private long completedWork;
        private String description;
        private JobState state;
        private String stackTrace;

        /**
         * 此构造方法给 JSON 序列化或反序列化使用
         */
        private Progress() {
        }

        /**
         * 规定 totalWork & completedWork 取值范围为 [0, +∞)
         *
         * @param totalWork     任务总步骤，即任务里要干几件事
         * @param completedWork 已完成步骤，当判定completedWork>=totalWork时，认定当次周检任务执行成功
         * @param description   任务日志描述
         */
        public Progress(long totalWork, long completedWork, String description) {
            this(totalWork, completedWork, description, null);
        }

        /**
         * 规定 totalWork & completedWork 取值范围为 [0, +∞)
         *
         * @param totalWork     任务总步骤，即任务里要干几件事
         * @param completedWork 已完成步骤，当判定completedWork>=totalWork时，认定当次周检任务执行成功
         * @param description   任务日志描述
         * @param stackTrace    堆栈信息
         */
        Progress(long totalWork, long completedWork, String description, String stackTrace) {
            // Clamps inputs so totalWork is at least 1 and never below completedWork: (0, 5)
            // becomes total 5 with 5 completed, and (10, -3) becomes total 10 with 0 completed.
            // The description passes through StringUtil.trim with 执行中... as fallback, and state is
            // always RUNNING.
            totalWork = Math.max(totalWork, 1);
            completedWork = Math.max(completedWork, 0);
            totalWork = Math.max(totalWork, completedWork);
            description = StringUtil.trim(description, "执行中...");
            this.state = JobState.RUNNING;
            this.totalWork = totalWork;
            this.completedWork = completedWork;
            this.description = description;
            this.stackTrace = stackTrace;
        }

        Progress(Timestamp scheduledTime, JobState state, String description, String stackTrace) {
            // These checks apply only when assertions are enabled.
            assert state != null;
            assert description != null;
            this.state = state;
            this.description = description;
            this.stackTrace = stackTrace;
            // Progress for jobs without their own counts: the total is fixed at 10000, and the
            // completed value is 10 times the natural log of seconds since scheduledTime, capped
            // at 9999. One hour (3600 s) gives ln 3600 ≈ 8.19, so 81; anything under two seconds
            // gives 0.
            this.totalWork = 10000;
            // 已调度时间越久, 进展率越高
            long seconds = (System.currentTimeMillis() - D.l(scheduledTime)) / 1000;
            this.completedWork = (int) Math.min(9999d, Math.log(Math.max(1, seconds)) * 10);
        }

        public long getTotalWork() {
            return this.totalWork;
        }

        public long getCompletedWork() {
            return this.completedWork;
        }

        public String getDescription() {
            return this.description;
        }

        public JobState getState() {
            return this.state;
        }

        public String getStackTrace() {
            return this.stackTrace;
        }

        void setStackTrace(String stackTrace) {
            this.stackTrace = stackTrace;
        }

        @Override
        public String toString() {
            return this.toString(this.stackTrace);
        }

        public String toString(String stackTrace) {
            // Short keys c, w, s, d and t hold completed, total, state, description and the given
            // stack trace; restore reads the same keys back.
            Map<String, Object> map = new HashMap<>();
            map.put("c", this.completedWork);
            map.put("w", this.totalWork);
            map.put("s", this.state);
            map.put("d", this.description);
            map.put("t", stackTrace);
            return Json.toString(map);
        }

        static Progress restore(String json) {
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
            // The private no-arg constructor takes stored values as they are, without the clamping
            // the other constructors apply. The state string must name a JobState constant, or
            // valueOf throws.
            Progress pg = new Progress();
            pg.completedWork = D.l(map.get("c"));
            pg.totalWork = D.l(map.get("w"));
            pg.state = JobState.valueOf(((String) map.get("s")));
            pg.description = (String) map.get("d");
            pg.stackTrace = (String) map.get("t");
            return pg;
        }
    }

    interface Returns {
        // 后处理
        void postHandle(long id, Job job);

        static Returns delay(final int seconds) {
            return new Returns() {
                @Override
                public void postHandle(long id, Job job) {
                    // Marks the job ready again, then hands it to JobLoader to run after the given
                    // number of seconds.
                    JobState.resetReady(id, job, seconds);
                    JobLoader.reschedule(id, job, seconds);
                }
            };
        }

        Returns DEFAULT = new Returns() {

            @Override
            public void postHandle(long id, Job job) {
                JobState.setComplete(id, job);
            }
        };

        /**
         * 通知调度器删除当前任务
         */
        Returns DESTRUCTION = new Returns() {

            @Override
            public void postHandle(long id, Job job) {
                // Removes the job by id instead of marking it complete.
                JobState.delete(id);
            }
        };
    }
}
