/*
 * Starts an RPA task for the configured process and robot through the rpac business service. The
 * process's parameter list is fetched first, each parameter's Value is filled by evaluating the
 * configured expression stored under its Name, and addTask is called with the filled list. The
 * returned task id goes into the activity state and, when an ExprSetter is given, into a workflow
 * variable.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.List;
import java.util.Map;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class RPAApplication implements Application, Const {
    private String procCode;
    private String robotId;
    private String processVersion;
    private Map<String, Object> param;
    private ExprSetter exprSetter;

    public RPAApplication(String procCode, String robotId, String processVersion, Map<String, Object> param) {
        this.procCode = procCode;
        this.robotId = robotId;
        this.processVersion = processVersion;
        this.param = param;
    }

    /**
     * Variant that also writes the task id to a variable; with the other constructor exprSetter
     * stays null and the id goes only into activity state.
     */
    public RPAApplication(String procCode, String robotId, String processVersion, Map<String, Object> param, ExprSetter exprSetter) {
        this.procCode = procCode;
        this.robotId = robotId;
        this.processVersion = processVersion;
        this.param = param;
        this.exprSetter = exprSetter;
    }

    @Override
    public void compile(VariableScope scope) {

    }

    /**
     * Overwrites Value in place in the fetched maps, so the same list object is what addTask
     * receives.
     */
    private void resetList(Execution e, List<Map<String, String>> list) {
        for (Map<String, String> map : list) {
            String name = map.get("Name");
            map.put("Value", D.s(ExprUtil.evalAssignValue(e, param.get(name))));
        }
    }

    @Override
    public void invoke(Execution e) {
        List<Map<String, String>> list = (List<Map<String, String>>) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "getProcessParms",
                new Object[]{procCode, processVersion});
        this.resetList(e, list);
        String taskId = (String) DispatchServiceHelper.invokeBizService("rpac", "rpacp", "RpaService", "addTask",
                new Object[]{procCode, robotId, processVersion, list});

        // The task id is saved under rpa_task_id in the activity state whether or not an
        // ExprSetter is set.
        ActivitySync.setState(e, "rpa_task_id", taskId);
        if (exprSetter != null) {
            exprSetter.set(e, taskId);
        }
    }
}
