/*
 * Saves and deletes rows of isc_res_evt_bnd, one row per trigger and event-source entity. The row
 * id is a hash of trigger meta type, trigger id and entity string. Because of this, delete finds a
 * row without a query, and EventUtil's delete-then-save replaces an existing binding. The entity
 * string has the form metadata/number; the number 'all' binds to every source of that metadata.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 每一个绑定事件操作生成一条事件绑定信息
 */
public class HubEventBindingUtil {

    private static final String ISC_RES_EVT_BND = "isc_res_evt_bnd";
    /**
     * This is the longest required-fields JSON kept in the main column; longer values go to the
     * _tag column.
     */
    private static final int MAX_LENGTH = 1000;

    static DynamicObject saveEventBindingInfo(EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
        DynamicObject bindInfo = BusinessDataServiceHelper.newDynamicObject(ISC_RES_EVT_BND);
        String triggerMetaType = getTriggerMetaType(type);
        bindInfo.set("id", generateBindInfoId(triggerMetaType, triggerId, entity));
        String[] split = entity.split("/");
        String entityType = split[0];
        // The entity must contain '/'; everything after the first slash is the number.
        String number = entity.substring(entityType.length() + 1);
        bindInfo.set("evt_schema_type", entityType);
        // 'all' skips the record lookup, so no record with that number must exist and the
        // self-trigger check does not apply.
        if (HubEventBindingCache.ALL.equals(number)) {
            bindInfo.set("all_evt_schema", Boolean.TRUE);
            bindInfo.set("evt_schema", null);
        } else {
            DynamicObject dynamicObject = EventSrcUtil.getDynamicObject(number, EntityMetadataCache.getDataEntityType(entityType));
            long evtSchemaId = D.l(dynamicObject.getPkValue());
            //不允许方案监听自身事件又触发自身
            if (triggerId == evtSchemaId && triggerMetaType.equals(entityType)) {
                throw new IscBizException("禁止方案监听自身事件又触发自身");
            }
            bindInfo.set("all_evt_schema", Boolean.FALSE);
            bindInfo.set("evt_schema", evtSchemaId);
        }
        bindInfo.set("trigger_type", triggerMetaType);
        bindInfo.set("trigger", triggerId);
        // Entries for which D.s gives null are dropped and duplicates are merged by the set, so
        // the stored order need not match the input order.
        bindInfo.set("events", trimEventsAndConcat(events));
        setTagField(bindInfo, "required_fields", Json.toString(requires, true));
        bindInfo.set("create_time", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[]{bindInfo});
        return bindInfo;
    }

    static void deleteEventBindingInfo(EventBindingUtil.TriggerType type, long triggerId, String entity) {
        QFilter qFilter = new QFilter("id", "=", generateBindInfoId(getTriggerMetaType(type), triggerId, entity));
        DeleteServiceHelper.delete(ISC_RES_EVT_BND, new QFilter[]{qFilter});
    }

    /**
     * 根据字符串标识生成id(根据触发ID、触发类型以及监听的实体信息确定)
     */
    private static long generateBindInfoId(String type, long triggerId, String entity) {
        String str = type + triggerId + entity;
        // The same inputs always give the same id, which is how deleteEventBindingInfo targets the
        // row saved earlier.
        return Math.abs(Hash.mur64(str.getBytes(StandardCharsets.UTF_8)));
    }

    private static String trimEventsAndConcat(String[] events) {
        Set<String> set = new HashSet<>();
        for (String e : events) {
            String evt = D.s(e);
            if (evt != null)
                set.add(evt);
        }
        return StringUtil.join(set);
    }

    private static void setTagField(DynamicObject obj, String fieldName, String value) {
        // Example: a 1200-character JSON is set only on required_fields_tag and required_fields
        // stays unset; HubEventBindingCache reads the tag column when the main one is null.
        if (value.length() > MAX_LENGTH) {
            obj.set(fieldName + "_tag", value);
        } else {
            obj.set(fieldName, value);
        }
    }

    /**
     * Maps each supported trigger type to the metadata name used in binding ids and in the
     * trigger_type column; any other type raises UnsupportedOperationException.
     */
    public static String getTriggerMetaType(EventBindingUtil.TriggerType type) {
        if (type == EventBindingUtil.TriggerType.DataCopyTrigger) {
            return "isc_data_copy_trigger";
        } else if (type == EventBindingUtil.TriggerType.APITrigger) {
            return "isc_call_api_by_evt";
        } else if (type == EventBindingUtil.TriggerType.EntityEventTrigger) {
            return "isc_mq_bill_data_pub";
        } else if (type == EventBindingUtil.TriggerType.ServiceFlowTrigger) {
            return "isc_service_flow";
        } else if (type == EventBindingUtil.TriggerType.ServiceFlowEventWaiting) {
            return "isc_sf_waiting_event";
        } else {
            throw new UnsupportedOperationException("不支持触发类型：" + type);
        }
    }
}
