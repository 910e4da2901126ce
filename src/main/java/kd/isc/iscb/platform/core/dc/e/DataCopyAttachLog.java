/*
 * Builds and saves one "isc_attachment_log" record for a copied attachment. The record links the
 * trigger (only when one exists), the schema and the execution id with the attachment's id, file
 * name and byte size. The state is set to 'C' and the saved object is returned.
 */
package kd.isc.iscb.platform.core.dc.e;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class DataCopyAttachLog {

    private DataCopyAttachLog(){}

    private static final String ISC_ATTACHMENT_LOG = "isc_attachment_log";

    /**
     * 保存附件日志
     */
    static DynamicObject saveAttachLog(DataCopyParam param, DynamicObject attachInfo) {
        DynamicObject attachLog = BusinessDataServiceHelper.newDynamicObject(ISC_ATTACHMENT_LOG);
        DynamicObject trigger = param.getTrigger();
        if (trigger != null) {
            attachLog.set("trigger", trigger.get("id"));
        }
        attachLog.set("schema", param.getSchema().get("id"));
        attachLog.set("task", param.getExecutionId());
        attachLog.set("attachid", attachInfo.get("id"));
        attachLog.set("attachname", attachInfo.get("file_name"));
        attachLog.set("bytes", attachInfo.get("bytes"));
        attachLog.set("state", 'C');
        SaveServiceHelper.save(new DynamicObject[]{attachLog});
        return attachLog;
    }
}
