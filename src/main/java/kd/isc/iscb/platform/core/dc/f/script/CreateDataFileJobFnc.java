/*
 * Script function "createJob" that takes a trigger function object and an optional job name,
 * creates an import job for that trigger and returns the new job's primary key. Triggers whose
 * entity name differs from the import trigger form are rejected with a business exception.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class CreateDataFileJobFnc implements NativeFunction
{
    @Override
    public Object call(ScriptContext ctx, Object[] args)
    {
        DataFileFunction source = (DataFileFunction) args[0];
        // args[0] must be a DataFileFunction, such as the object the import trigger resource's
        // eval returns; any other type fails at the cast before this null check.
        Assert.notNull(source, "第一个参数请传入数据导入任务。");
        DynamicObject trigger = source.getDynamicObject();

        String jobName = null;
        if(args.length > 1)
        {
            jobName = D.s(args[1]);
        }

        //必须是数据导入
        if(DataFileAction.IMPORT.getTriggerFormId().equals(trigger.getDataEntityType().getName()))
        {
            // If the trigger already has a running job, DataFileOpenApi.createJob throws instead
            // of returning.
            DynamicObject job = DataFileOpenApi.createJob(jobName, source.getDynamicObject(), DataFileAction.IMPORT, DataFileUtils.InitType.FUNC);
            // 返回任务id
            return job.getPkValue();
        }else
        {
            throw new IscBizException("DataFile.createJob只支持数据导入结果的创建。");
        }
    }

    @Override
    public String name()
    {
        return "createJob";
    }
}
