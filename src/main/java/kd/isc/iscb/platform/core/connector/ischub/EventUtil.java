/*
 * Writes and removes event bindings, and records event logs for data copy, service flow, data
 * source and user-defined events. Binding changes go through HubEventBindingUtil. After each
 * change the local HubEventBindingCache is rebuilt and a broadcast asks other nodes to rebuild
 * theirs. Each save method first gets the EventRequest list bound to the source and action. If the
 * list is empty it returns or throws; otherwise it hands the list to the matching log builder,
 * which does the saving.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.builder.DcEventLogBuilder;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.builder.DsEventLogBuilder;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.builder.SfEventLogBuilder;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.builder.UserDefinedEventLogBuilder;
import kd.isc.iscb.platform.core.dc.e.DataCopyEvent;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;

/**
 * 事件绑定及事件日志的保存
 * 事件类型：数据同步/服务流/数据源/自定义事件
 */
public class EventUtil {

    public static void attachEvents(EventBindingUtil.TriggerType triggerType, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        // Deleting first turns attach into a replace. The binding id is derived from trigger type,
        // trigger id and entity, so a re-attach overwrites the earlier events and required fields
        // instead of adding a second row.
        HubEventBindingUtil.deleteEventBindingInfo(triggerType, triggerId, entity);
        HubEventBindingUtil.saveEventBindingInfo(triggerType, triggerId, entity, events, requires);
        // Rebuilding after the database change lets this node see the new binding at once. The
        // broadcast carries account and tenant ids so receiving nodes can rebuild under that
        // context in resetCacheFromMQ.
        HubEventBindingCache.resetCache();
        BroadcastService.broadcastMessageWithApp("iscb", HubEventBindingCache.class.getName(), "resetCacheFromMQ", new String[]{RequestContext.get().getAccountId(), RequestContext.get().getTenantId()});
    }

    public static void detachEvents(EventBindingUtil.TriggerType triggerType, long triggerId, String entity) {
        HubEventBindingUtil.deleteEventBindingInfo(triggerType, triggerId, entity);
        // The same rebuild and broadcast as in attachEvents make every node stop finding the
        // removed binding.
        HubEventBindingCache.resetCache();
        BroadcastService.broadcastMessageWithApp("iscb", HubEventBindingCache.class.getName(), "resetCacheFromMQ", new String[]{RequestContext.get().getAccountId(), RequestContext.get().getTenantId()});
    }

    /**
     * 保存数据同步的日志信息
     *
     * @param evt      事件操作
     * @param dcParam  数据同步参数
     * @param srcData  原始数据
     * @param tarData  目标数据
     * @param throwErr 错误信息
     */
    public static void saveDcTriggerEventLog(DataCopyEvent.Type evt, DataCopyParam dcParam, Map<String, Object> srcData, Map<String, Object> tarData, Throwable throwErr) {
        // Unlike the other save methods, the requests come from the data copy parameter and not
        // from HubEventBindingCache.
        List<EventRequest> requestList = dcParam.getIscEvenRequests(evt);
        //先判断是否有事件
        if (requestList == null || requestList.isEmpty()) {
            return;
        }
        DynamicObject trigger = dcParam.getTrigger();
        // The trigger's number and primary key identify the source in the log, and the event
        // type's enum name serves as the action.
        DcEventLogBuilder builder = new DcEventLogBuilder(trigger.getString("number"), D.l(trigger.getPkValue()), evt.name(), dcParam, requestList);
        builder.srcData(srcData).tarData(tarData).error(throwErr).saveLog();
    }

    /**
     * 存流程相关的日志
     *
     * @param action    事件操作
     * @param flowDefId 服务流ID
     * @param runtime   运行时
     */
    public static void saveServiceFlowEventLog(String action, long flowDefId, FlowRuntime runtime) {
        // Bindings are keyed by the flow definition id, so every runtime of one definition shares
        // them.
        List<EventRequest> requestList = HubEventBindingCache.find(ResourceType.isc_service_flow.name(), flowDefId, action);
        //先判断是否有事件
        if (requestList == null || requestList.isEmpty()) {
            return;
        }
        // The definition is loaded only when a binding exists, to get its number for the log.
        DynamicObject flowDef = ServiceFlow.get(flowDefId);
        String flowDefNumber = flowDef.getString("number");
        SfEventLogBuilder builder = new SfEventLogBuilder(flowDefNumber, flowDefId, action, runtime, requestList);
        builder.saveLog();
    }

    /**
     * 存数据源的日志
     *
     * @param action         事件操作
     * @param connectionCfg  连接
     * @param error_occurred 异常信息
     */
    public static void saveDsTriggerEventLog(String action, DynamicObject connectionCfg, Throwable error_occurred) {
        //先判断是否需要监听数据源事件
        if (!HubEventBindingCache.needListen(ResourceType.isc_data_source.name())) {
            // This check skips the data source query below when the current account has no
            // data-source binding.
            return;
        }
        long connId = D.l(connectionCfg.getPkValue());
        //添加查询条件
        QFilter qFilter = new QFilter("dblink", "=", connId);
        // One connection can serve several data sources, so each source linked through dblink is
        // looked up and logged on its own.
        DynamicObject[] dataSourceIds = BusinessDataServiceHelper.load(ResourceType.isc_data_source.name(), "id",
                new QFilter[]{qFilter});
        for (DynamicObject dataSourceId : dataSourceIds) {
            long dsId = dataSourceId.getLong("id");
            //先判断是否有事件
            List<EventRequest> requestList = HubEventBindingCache.find(ResourceType.isc_data_source.name(), dsId, action);
            //这个数据源对应的事件，没找到，是不需要触发事件的
            if (requestList == null || requestList.isEmpty()) {
                continue;
            }

            DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache(dsId, ResourceType.isc_data_source.name());
            //真正存日志
            DsEventLogBuilder builder = new DsEventLogBuilder(dataSource, connectionCfg, action, requestList, error_occurred);
            builder.saveLog();
        }
    }

    /**
     * 保存自定义事件日志
     *
     * @param userDefinedEvent 自定义事件对象
     * @param action           事件操作
     * @return 返回创建的日志id，生成多个
     */
    public static List<Long> saveUserDefinedEventLog(DynamicObject userDefinedEvent, String action, Map<String, Object> params) {
        // Unlike the other save methods, a null event or an action with no bindings raises an
        // error instead of returning quietly.
        if (userDefinedEvent == null) {
            throw new IscBizException("自定义事件对象不允许为空");
        }
        long evtSchemaId = userDefinedEvent.getLong("id");
        //根据事件操作查找配置
        List<EventRequest> requestList = HubEventBindingCache.find(userDefinedEvent.getDataEntityType().getName(), evtSchemaId, action);
        //如果没有需要触发的方案，则抛出异常
        if (requestList == null || requestList.isEmpty()) {
            throw new IscBizException("编码为【" + userDefinedEvent.getString("number") + "】的自定义事件根据操作【" + action + "】找不到需要触发的方案，此次调用将被丢弃");
        }
        UserDefinedEventLogBuilder builder = new UserDefinedEventLogBuilder(userDefinedEvent, action, requestList, params);
        // Returns the ids of the logs the builder created.
        return builder.saveLog();
    }
}
