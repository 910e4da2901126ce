/*
 * Pulls solution categories and then solutions from a remote query API and stores them locally as
 * a background job. run saves every category in one batch first, then walks the solution list. It
 * skips solutions that SolutionUtil.isOmitted reports and imports the rest after uploading their
 * logo and tagging the map as an isc_solution_center_m record. run writes total, current and the
 * three atomic outcome counters, and the progress and summary methods read them while the job
 * runs.
 */
package kd.isc.iscb.platform.core.solution;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class UpdateCloudSolutionJob implements Job {

    private static final Log LOGGER = LogFactory.getLog(UpdateCloudSolutionJob.class);
    public static final UpdateCloudSolutionJobFactory FACTORY = new UpdateCloudSolutionJobFactory();
    private final String param;
    private final String title;

    public UpdateCloudSolutionJob(String title, String param) {
        this.title = title;
        this.param = param;
    }

    /**
     * Starts at 1 and is replaced by the real solution count once the list is fetched, so a job
     * that stops during the category step still reports a total of 1.
     */
    private volatile int total = 1;
    private final AtomicInteger success = new AtomicInteger(0);
    private final AtomicInteger failed = new AtomicInteger(0);
    private final AtomicInteger omitted = new AtomicInteger(0);
    /**
     * Display text for the solution being processed; null until the first solution starts.
     */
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
    public String refreshProgress() {
        return current;
    }

    @Override
    public long getOwnerId() {
        // The hash input is a fixed string, so every instance of this job has the same owner id.
        return Math.abs(Hash.mur64("UpdateCloudSolutionJob".getBytes(StandardCharsets.UTF_8)));
    }

    @Override
    public Progress getRealtimeProgress() {
        // Each solution lands in exactly one of the three counters, so their sum is the number
        // handled so far whatever the outcome.
        int completed = success.get() + failed.get() + omitted.get();
        return new Progress(total, completed, current);
    }

    @Override
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        sb.append("总数：").append(total);
        sb.append("；成功：").append(success);
        // Failed and ignored parts appear only when non-zero; for example, total 5, success 4 and
        // omitted 1 gives "总数：5；成功：4；忽略：1，…" with no failure part.
        if (failed.get() > 0) {
            sb.append("；失败：").append(failed);
        }
        if (omitted.get() > 0) {
            sb.append("；忽略：").append(omitted).append("，云端方案版本号小于或等于本地版本号。");
        }
        return sb.toString();
    }

    @Override
    public void run() {
        // Categories are saved before solutions, and the category step has no catch, so an
        // exception there leaves run before any solution is processed.
        updateSolutionCategory();
        updateSolution();
    }

    private void updateSolutionCategory() {
        String api = "kapi/v2/kdec/iscb/isc_solution_category/query_solution_category_list";
        List<Map<String, Object>> solutionCategoryList = PublicResourceUtil.queryListByGet(api,null);
        DynamicObject[] saveData = new DynamicObject[solutionCategoryList.size()];
        for (int i = 0; i < solutionCategoryList.size(); i++) {
            Map<String, Object> item = solutionCategoryList.get(i);
            // A parent_id of "0" marks a root category, which is given an empty parent value
            // before mapping.
            if ("0".equals(item.get("parent_id"))) {
                item.put("parent", "");
            }
            DynamicObject object = DynamicObjectUtil.map2Object("isc_solution_category", item);
            saveData[i] = object;
        }
        // All categories go out in one batch save after the loop, and the array is sized to the
        // list, so every slot is filled.
        ConnectorUtil.doBatchAction(saveData, "save");
    }

    private void updateSolution() {
        String api = "kapi/v2/kdec/iscb/isc_solution_center/query_solution_list";
        List<Map<String, Object>> solutions = PublicResourceUtil.queryListByGet(api, null);
        // The total is reset to the real count here; an empty list gives a total of 0 and no loop
        // passes.
        total = solutions.size();
        for (Map<String, Object> solution : solutions) {
            Object name = solution.get("name");
            current = "云资源更新：解决方案（" + name + ")";
            // Each solution has its own try, so a failure is counted and logged and the loop moves
            // on to the next one.
            try {
                if (SolutionUtil.isOmitted(solution)) {
                    omitted.incrementAndGet();
                } else {
                    saveSolution(solution);
                    success.incrementAndGet();
                }
            } catch (Exception e) {
                failed.incrementAndGet();
                LOGGER.error("UpdateCloudSolutionJob,更新云端解决方案[" + name + "]失败。" + StringUtil.getCascadeMessage(e), e);
            }
        }
    }

    private void saveSolution(Map<String, Object> solution) {
        // The logo is uploaded before the import so the imported JSON carries the value returned
        // by the file-server upload instead of the cloud one.
        uploadLogo(solution);
        preHandleData(solution);
        ImportDynamicObject.innerImport(Json.toString(solution));
    }

    private void uploadLogo(Map<String, Object> solution) {
        String logo = D.s(solution.get("logo"));
        if (StringUtils.isNotBlank(logo)) {
            solution.put("logo", SolutionResourceUtil.uploadLogoToFileServer(logo));
        }
    }

    private void preHandleData(Map<String, Object> solution) {
        // The resource lists are emptied so no resources are imported with the solution; the $
        // keys give the import its target entity and record id.
        solution.put("main_resources", Collections.emptyList());
        solution.put("ref_resources", Collections.emptyList());
        solution.put("$id", D.l(solution.get("id")));
        solution.put("$entityname", "isc_solution_center_m");
        solution.put("$isref", Boolean.FALSE);
    }

}
