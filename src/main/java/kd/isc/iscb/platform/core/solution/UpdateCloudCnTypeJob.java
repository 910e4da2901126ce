/*
 * Refreshes local connection types from the shared cloud list. run fetches every shared type
 * through PublicResourceUtil, marks each map as a non-reference isc_connection_type record keyed
 * by its own id, and imports it through ImportDynamicObject. Each outcome is counted, and a failed
 * item is logged and skipped, so one bad type does not stop the rest. getJobSummary and
 * getRealtimeProgress read the counters and total; these are atomic or volatile, so reads see the
 * updates run makes while it is in progress.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class UpdateCloudCnTypeJob implements Job {
    private final static Log LOGGER = LogFactory.getLog(UpdateCloudCnTypeJob.class);
    /**
     * Shared by every instance; its restore method rebuilds a job from title and param.
     */
    public final static UpdateCloudCnTypeJobFactory FACTORY = new UpdateCloudCnTypeJobFactory();

    private final String param;
    private final String title;

    public UpdateCloudCnTypeJob(String title, String param) {
        this.title = title;
        this.param = param;
    }

    /**
     * Starts at 1 and is replaced by the fetched list size once run has the list.
     */
    private volatile int total = 1;
    private final AtomicInteger success = new AtomicInteger(0);
    private final AtomicInteger failed = new AtomicInteger(0);
    private String current;

    @Override
    public String getParam() {
        return param;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public JobFactory getFactory() {
        return FACTORY;
    }

    @Override
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("总数：").append(total);
        sb.append("；成功：").append(success);
        // The failure count is shown only when it is nonzero.
        if (failed.get() > 0) {
            sb.append("；失败：").append(failed);
        }
        return sb.toString();
    }

    @Override
    public Progress getRealtimeProgress() {
        // Counts both outcomes, so completed equals total once every item has been attempted.
        int completed = success.get() + failed.get();
        return new Progress(total, completed, current);
    }

    @Override
    public void run() {
        LinkedHashMap<String, Object> params = new LinkedHashMap<>();
        params.put("kdec_is_shared", "1");
        List<Map<String, Object>> typeList = PublicResourceUtil.queryListByGet("kapi/v2/kdec/iscb/isc_connection_type/query_connection_type_list", params);
        total = typeList.size();

        for (Map<String, Object> data : typeList) {
            current = "云资源更新：连接类型（" + data.get("number") + ')';
            try {
                // The map is marked with its own id as $id, entity isc_connection_type and $isref
                // false before being serialised to JSON for innerImport.
                data.put("$id", data.get("id"));
                data.put("$entityname", "isc_connection_type");
                data.put("$isref", Boolean.FALSE);
                String json = Json.toString(data);
                ImportDynamicObject.innerImport(json);
                success.incrementAndGet();
            } catch (Exception e) {
                failed.incrementAndGet();
                LOGGER.error("UpdateCloudCnTypeJob,更新云端连接类型[" + data.get("name") + "]失败。" + StringUtil.getCascadeMessage(e), e);
            }
        }
    }

    @Override
    public long getOwnerId() {
        // The same for every instance: the absolute value of a 64-bit hash of a fixed string, so
        // all jobs of this type share one owner id.
        return Math.abs(Hash.mur64("UpdateCloudCnTypeJob".getBytes(StandardCharsets.UTF_8)));
    }
}
