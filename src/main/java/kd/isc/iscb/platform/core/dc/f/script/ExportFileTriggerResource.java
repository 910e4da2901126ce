/*
 * Script resource for an export trigger. Evaluating it yields a function object bound to the
 * trigger record. Calling that function with a parameter map runs the export synchronously and
 * returns the list of export file URLs. The same object can be passed to getState, which reads the
 * trigger back through getDynamicObject.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

/**
 * 文件导出服务：同步导出，返回导出文件的地址列表
 */
public class ExportFileTriggerResource extends Resource {

    public ExportFileTriggerResource(ResourceCategory category, long id, String name, String title) {
        super(category, id, name, title);
    }
    @Override
    public Object eval(ScriptContext ctx) {
        // The record is captured once at eval time, so every call on the returned object uses this
        // record without reloading it.
        DynamicObject trigger = getDynamicObject();
        return new DataFileFunction() {
            @Override
            public Object call(ScriptContext ctx, Object[] args) {
                Object arg0 = args[0];
                // A first argument that is not a Map, including null, is reported as an argument
                // error for parameter 1.
                if (!(arg0 instanceof Map)) {
                    throw DataFileError.DATA_FILE_ARGUMENT_ERR
                            .create("1", "数据导出方案的参数");
                }
                // 同步执行数据导出
                return DataFileOpenApi.executeExportDataTrigger(getDynamicObject(), (Map) arg0, DataFileUtils.InitType.FUNC);
            }

            @Override
            public String name() {
                return ExportFileTriggerResource.class.getName();
            }

            @Override
            public DynamicObject getDynamicObject() {
                return trigger;
            }
        };
    }
}
