/*
 * Flags the cluster as busy from queue lengths. Every 60 seconds run() records the light and
 * regular task queue sizes in two counters, and check() compares their averages with thresholds.
 * The result is published as a flag in a distributed cache keyed by cluster name. While busy, a
 * warning is logged and the flag set at a rate limited by printCounter; once no longer busy, any
 * flag present is removed with a log line.
 */
package kd.isc.iscb.platform.core.job;

import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskManager;
import kd.isc.iscb.util.data.Counter;
import kd.isc.iscb.util.dt.D;

public class CheckIfSystemIsBusy implements DaemonTask {

    private String id = UUID.randomUUID().toString();

    private static Log logger = LogFactory.getLog(CheckIfSystemIsBusy.class);

    private static final DistributeSessionlessCache distributeSessionlessCache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ISCB_BUSY_SIGN");

    private static final int INTERVALS = 10;

    private Counter smallTaskCounter = new Counter(60000, INTERVALS);

    private Counter bigTaskCounter = new Counter(60000, INTERVALS);

    /**
     * smallTaskThreshold is read here and bigTaskThreshold in the constructor; a value of zero or
     * less falls back to 100 or 50 respectively.
     */
    private int smallTaskThreshold = D.i(System.getProperty("smallTaskThreshold"));

    private int bigTaskThreshold;

    private Counter printCounter;

    private String notifyKey;

    public CheckIfSystemIsBusy() {
        if (smallTaskThreshold <= 0) {
            smallTaskThreshold = 100;
        }
        bigTaskThreshold = D.i(System.getProperty("bigTaskThreshold"));
        if (bigTaskThreshold <= 0) {
            bigTaskThreshold = 50;
        }
        // 控制日志打印以及缓存通知标识的频率
        printCounter = new Counter(90000, INTERVALS);
        notifyKey = "ISC_IS_BUSY:" + Instance.getClusterName();
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public void run() {
        try {
            // 每分钟统计一次各类任务队列中的数量（任务队列中已存在的任务数量+1）
            smallTaskCounter.set(LightTaskManager.getQueueSize() + 1);
            bigTaskCounter.set(TaskManager.getQueueSize() + 1);
            check();
        } catch (Throwable e) {
            logger.warn("check_if_system_is_busy_failed", e);
        } finally {
            // 每60s调用一次
            ScheduleManager.submit(this, 60);
        }
    }

    private void check() {
        // 10个1分钟，每分钟排队任务数+1，相加后取平均值
        if (isBusy()) {
            // The warning and flag are written only while printCounter reads zero or less. inc(1)
            // afterwards makes later busy checks skip this until it reads zero or less again, and
            // the flag is stored with a timeout of 900.
            if (printCounter.get() <= 0) {
                logger.warn("ISC_IS_BUSY!"
                        + "集成云节点繁忙。"
                        + "近" + INTERVALS + "分钟以来平均每分钟排队任务数为：（大任务："
                        + bigTaskCounter.avg() + "个）（小任务：" + smallTaskCounter.avg() + "个），请及时增加节点消费。");
                distributeSessionlessCache.put(notifyKey, "true", 900);
                printCounter.inc(1);
            }
        } else {
            // Checking contains first means the recovery message is logged only when a flag is
            // actually present.
            if (distributeSessionlessCache.contains(notifyKey)) {
                distributeSessionlessCache.remove(notifyKey);
                logger.warn("集成云节点不再繁忙。"
                        + "近" + INTERVALS + "分钟以来平均每分钟排队任务数为：（大任务："
                        + bigTaskCounter.avg() + "个）（小任务：" + smallTaskCounter.avg() + "个），移除redis通知key：" + notifyKey);
            }
        }
    }

    /**
     * 判断集成服务是否繁忙
     *
     * @return boolean return true为繁忙，否则，不繁忙
     */
    private boolean isBusy() {
        // Either average alone above its threshold counts as busy; for example, a small-task
        // average of 120 against the default 100 is busy even with the big-task average at 1.
        return smallTaskCounter.avg() > smallTaskThreshold
                || bigTaskCounter.avg() > bigTaskThreshold;
    }

}
