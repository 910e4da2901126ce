/*
 * Background job that syncs the metadata list of one data source by handing itself to
 * MetaSchemaUtil.syncMetaList. It reports progress from counters that are changed through
 * package-private methods. Its state survives a restart through getParam and the map constructor.
 * The counters are guarded by the object's lock, so progress reads see consistent values.
 */
package kd.isc.iscb.platform.core.meta;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class SyncMetaJob implements Job {

    public static final JobFactory FACTORY = new SyncMetaJobFactory();
    private long dataSource;
    private boolean syncAll;
    private String pageId;
    private String number;

    SyncMetaJob(long dataSource, String number, boolean syncAll, String pageId) {
        this.dataSource = dataSource;
        this.syncAll = syncAll;
        this.pageId = pageId;
        this.number = number;
    }

    /**
     * Rebuilds a job from the map written by getParam: keys d, a and p give the data source,
     * syncAll and page id, and number is taken from the restored title.
     */
    SyncMetaJob(Map<?, ?> params, String number) {
        this.dataSource = D.l(params.get("d"));
        this.syncAll = D.x(params.get("a"));
        this.pageId = D.s(params.get("p"));
        this.number = number;
    }

    @Override
    public long getOwnerId() {
        return dataSource;
    }

    public long getDataSource() {
        return dataSource;
    }

    @Override
    public void run() {
        MetaSchemaUtil.syncMetaList(this);
    }

    @Override
    public String getParam() {
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("d", dataSource);
        params.put("a", syncAll);
        params.put("p", pageId);

        return Json.toString(params);
    }

    @Override
    public String getTitle() {
        return number;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    private int total = 0;
    private int basics = 0;

    private int success = 0;
    private int failed = 0;

    private long startTime = System.currentTimeMillis();

    synchronized void setTotal(int total) {
        this.total = total;
    }

    @Override
    public synchronized String refreshProgress() {
        if (total == 0) {
            return "正在查询...";
        }

        return total + "/" + basics + "/" + success + "/" + failed;
    }

    @Override
    public synchronized Progress getRealtimeProgress() {
        if (total == 0) {
            long elapsed = System.currentTimeMillis() - startTime;
            StringBuilder description = new StringBuilder("正在查询...");
            // Adds one dot per 5 seconds of waiting, capped at 30 dots after 150 seconds.
            int j = Math.min(30, (int) (elapsed / 5000));
            for (int i = 0; i < j; i++) {
                description.append('.');
            }

            return new Progress(200, 1, description.toString());
        }

        String s = "";
        // The scale gives 5 for the query step and 5 per item: 1 for its basic save and 4 once it
        // succeeds or fails. Example: total 10, basics 10, success 3 and failed 1 give t 55 and v
        // 5 + 10 + 16 = 31.
        int t = total * 5 + 5;
        int v = 5 + basics + 4 * (success + failed);

        int t2 = success + failed;
        if (t2 == 0) {
            s = "保存元数据列表：" + basics + " / " + total;
        } else {
            s = "同步元数据，总计：" + total + "，成功：" + success + "， 失败：" + failed;
        }

        return new Progress(t, v, s);
    }

    synchronized void incBasics() {
        basics += 1;
    }

    synchronized void incSuccess() {
        success += 1;
    }

    synchronized void incFailed() {
        failed += 1;
    }

}
