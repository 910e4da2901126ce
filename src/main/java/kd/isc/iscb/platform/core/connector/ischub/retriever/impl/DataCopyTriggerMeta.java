/*
 * Describes a data-copy trigger resource: the two events it raises for each executed row (success
 * and failure) and the properties of the execution result those events carry. getProperties reads
 * the trigger's "data_copy_id" to load the linked isc_data_copy record, so the source and target
 * data properties point at that record's source and target schema ids.
 */
package kd.isc.iscb.platform.core.connector.ischub.retriever.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.ResourceType;
import kd.isc.iscb.platform.core.connector.ischub.retriever.IscMetaRetriever;

public class DataCopyTriggerMeta extends IscMetaRetriever {

    public DataCopyTriggerMeta(ResourceType type) {
        super(type);
    }

    @Override
    protected List<Map<String, Object>> getEvents(DynamicObject obj) {
        List<Map<String, Object>> list = new ArrayList<>(4);
        // Pre-incremented before each call, so events are numbered 1 and 2 in the order they are
        // added.
        int index = 0;
        addEvent(list, ++index, "OnRowSuccess", "update"
                , "单据执行成功"
                , "事件源执行日志成功时，返回单条数据执行信息。");
        addEvent(list, ++index, "OnRowFailed", "update"
                , "单据执行失败"
                , "事件源执行日志失败，返回单条数据执行信息。");
        return list;
    }

    @Override
    protected List<Map<String, Object>> getProperties(DynamicObject obj) {
        List<Map<String, Object>> props = new ArrayList<>(16);
        int index = 0;
        addProperty(props, ++index, "id", "执行结果ID", "long", null);
        addProperty(props, ++index, "number", "执行结果编码", "string", null);
        addProperty(props, ++index, "name", "执行结果名称", "ml_string", null);

        addStructProperty(props, ++index, "trigger", "启动方案");
        addStructProperty(props, ++index, "schema", "集成方案");
        // The loaded record is used without a null check, so the trigger must reference an
        // existing isc_data_copy record or the next calls fail.
        DynamicObject dataCopySchema = BusinessDataServiceHelper.loadSingle(
                obj.get("data_copy_id")
                , "isc_data_copy");
        // Typed "meta" with a schema id as the extra argument, so each payload field is described
        // by the bound source or target schema; the remark says it is only filled for
        // bill-execution operations.
        addProperty(props, ++index, "src_data", "源单数据", "meta"
                , dataCopySchema.getString("source_schema_id"), "单据执行类操作才有值");
        addProperty(props, ++index, "tar_data", "目标单数据", "meta"
                , dataCopySchema.getString("target_schema_id"), "单据执行类操作才有值");
        // Error summary and stack fields, shared by both the success and failure events.
        addProperty(props, ++index, "$error", "错误内容摘要", "string", null);
        addProperty(props, ++index, "$error_tag", "错误堆栈", "string", null);
        return props;
    }

}
