/*
 * Script function "start" that loads an import job by id, wraps it in an import job runner and
 * submits it to the job engine, returning what the submission yields.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.f.i.ImportDataFileJob;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class StartDataFileJobFnc implements NativeFunction
{
    @Override
    public Object call(ScriptContext ctx, Object[] args)
    {
        long jobId = D.l(args[0]);
        // Only the import job entity is searched, which matches jobs made by createJob and given a
        // file by attach.
        DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, "isc_import_file_job");

        ImportDataFileJob dataFileJob = new ImportDataFileJob(job);

        //异步执行导入任务
        return JobEngine.submit(dataFileJob);
    }

    @Override
    public String name()
    {
        return "start";
    }
}
