/*
 * Script resource for an import trigger. Evaluating it yields a function object bound to the
 * trigger record. Calling that function with a byte array and an optional file name first checks
 * the argument's type and size. It then creates an import job, attaches the bytes and starts the
 * job asynchronously, returning the job id at once. The object can also be handed to createJob or
 * getState, which read the trigger through getDynamicObject.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 文件导入服务：异步导入，返回任务ID
 */

public class ImportFileTriggerResource extends Resource {

    public ImportFileTriggerResource(ResourceCategory category, long id, String name, String title) {
        super(category, id, name, title);
    }

    @Override
    public Object eval(ScriptContext ctx) {
        DynamicObject trigger = getDynamicObject();
        return new DataFileFunction() {
            @Override
            public Object call(ScriptContext ctx, Object[] args) {
                DynamicObject trigger = getDynamicObject();
                String fileName = null;
                // The file name is optional; without it the upload falls back to the job's name.
                if (args.length > 1) {
                    fileName = D.s(args[1]);
                }
    
                //这里主要进行参数类型和大小检查的工作
                if(!(args[0] instanceof byte[]))
                {
                    throw DataFileError.DATA_FILE_ARGUMENT_ERR.create("1", "byte数组");
                }
                // Type and size are checked before any job is created, so a rejected file leaves
                // no job behind.
                if(((byte[])args[0]).length > DataFileUtils.getMaxFileSize())
                {
                    throw new IscBizException("文件大小超出限制，最大可导入文件大小为" + DataFileUtils.getMaxFileSize() + "字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。");
                }
    
                return DataFileOpenApi.asyncImport(trigger, args[0], fileName, DataFileUtils.InitType.FUNC);
            }
    
            @Override
            public String name() {
                return ImportFileTriggerResource.class.getName();
            }
    
            @Override
            public DynamicObject getDynamicObject() {
                return trigger;
            }
        };
    }
}
