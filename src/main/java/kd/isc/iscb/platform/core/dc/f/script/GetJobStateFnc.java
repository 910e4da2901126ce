/*
 * Script function "getState" that takes a trigger function object and a job id. It returns the
 * job's state string, loading only id and state from the job entity that belongs to the trigger's
 * action.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.util.script.core.NativeFunction;

public class GetJobStateFnc implements NativeFunction
{
    @Override
    public Object call(ScriptContext ctx, Object[] args)
    {
        DataFileFunction source = (DataFileFunction) args[0];
        Assert.notNull(source, "第一个参数请传入数据导入任务或数据导出任务。");
        DynamicObject trigger = source.getDynamicObject();
        Object jobId = args[1];
        // The action picks which job entity is queried, so the id must belong to a job of the same
        // kind as the trigger passed in.
        DataFileAction action = DataFileAction.getActionByObj(trigger);
        DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, action.getJobFormId(), "id,state");
        return job.getString("state");
    }

    @Override
    public String name()
    {
        return "getState";
    }
}
