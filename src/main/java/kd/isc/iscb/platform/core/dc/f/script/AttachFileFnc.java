/*
 * Script function "attach" that loads an import job by id, checks the byte array in the second
 * argument against the configured maximum file size, and uploads it as the job's attachment under
 * an optional file name. It returns the size reported for that argument.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class AttachFileFnc implements NativeFunction
{

    @Override
    public Object call(ScriptContext ctx, Object[] args)
    {
        // args[0] is converted to long and looked up in the import job entity only.
        long jobId = D.l(args[0]);
        DynamicObject job = BusinessDataServiceHelper.loadSingle(jobId, "isc_import_file_job");
        //处理文件名
        String fileName = null;
        if(args.length > 2) {
            fileName = D.s(args[2]);
        }

        //限制传入的字节数组大小
        if(((byte[])args[1]).length > DataFileUtils.getMaxFileSize())
        {
            throw new IscBizException("文件大小超出限制，最大可导入文件大小为" + DataFileUtils.getMaxFileSize() + "字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。");
        }
        DataFileOpenApi.attachFile(job, args[1], fileName);
        return DbUtil.getObjectSize(args[1]);
    }

    @Override
    public String name()
    {
        return "attach";
    }
}
