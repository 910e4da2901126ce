/*
 * Fetches one solution by number, given as the job param, from a remote query API and imports it
 * unless SolutionUtil.isOmitted reports it should be skipped. updateSolution sets current and at
 * most one of the flags success and omitted. getJobSummary reads these to choose one of three
 * messages, and neither flag set means the cloud returned no match. Any failure is logged and
 * rethrown as IscBizException.
 */
package kd.isc.iscb.platform.core.solution;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

public class UpdateResourceListJob implements Job {

    private static final Log LOGGER = LogFactory.getLog(UpdateCloudSolutionJob.class);
    public static final JobFactory FACTORY = new UpdateResourceListJobFactory();
    private final String param;
    private final String title;

    public UpdateResourceListJob(String title, String param) {
        this.title = title;
        this.param = param;
    }


    private boolean success = false;
    private boolean omitted = false;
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
        // current is null until the solution is fetched, so early calls show the text "null" after
        // the prefix.
        return "正在更新方案包：" + current;
    }

    @Override
    public String getJobSummary() {
        StringBuilder sb = new StringBuilder();
        if(success){
            sb.append("更新成功：").append(current);
        }else if(omitted){
            sb.append("方案包[").append(current).append("]已忽略").append("\n").append("云端方案版本号小于或等于本地版本号。");
        }else {
            sb.append("云端没有您选中的方案包资源");
        }
        return sb.toString();
    }

    @Override
    public void run() {
        updateSolution();
    }

    private void updateSolution() {
        try {
            String api = "kapi/v2/kdec/iscb/isc_solution_center/query_resources_by_number";
            // The param is sent as the "number" query value, and only the first result is used.
            List<Map<String, Object>> solutions = PublicResourceUtil.queryListByGet(api, Collections.singletonMap("number", param));
            // An empty result returns with both flags false, which the summary reports as no
            // matching cloud resource.
            if(solutions.isEmpty()){
                return;
            }
            Map<String, Object> solution = solutions.get(0);
            current = D.s(solution.get("name"));
            if (!SolutionUtil.isOmitted(solution)) {
                saveSolution(solution);
                success = true;
            }else {
                omitted = true;
            }
        }catch (Exception e){
            String failed =  "更新云端解决方案[" + param + "]失败。原因是：" + StringUtil.getCascadeMessage(e);
            LOGGER.error(failed, e);
            throw new IscBizException(failed, e);
        }

    }

    private void saveSolution(Map<String, Object> solution) {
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

    /**
     * main_resources and ref_resources are left as received, so they are imported along with the
     * solution.
     */
    private void preHandleData(Map<String, Object> solution) {
        solution.put("$id", D.l(solution.get("id")));
        solution.put("$entityname", "isc_solution_center_m");
        solution.put("$isref", Boolean.FALSE);
    }

}
