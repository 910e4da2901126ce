/*
 * Builds the body and response parameter tables used to publish a start scheme as an open-platform
 * API. makeBodyEntries checks that the API references a trigger and an integration scheme whose
 * source object exists, caches all three in fields, and then fills the inputs according to
 * execution_type. The response table holds one integer entry whatever the type, and building it
 * does not read the cached fields.
 */
package kd.isc.iscb.platform.core.api.openapi.v2;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.openapi.common.constant.DataType;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 启动方案转发布API
 */
public class OpenApiFormIscDCTriggerApi extends OpenApiVersion2Builder {

    /**
     * Set by checkApiParam from the API record, and replaced by a reload through DataCopyTrigger
     * only on the EXECUTE path.
     */
    private DynamicObject trigger;
    private DynamicObject dataCopy;
    private DynamicObject sourceMeta;

    @Override
    protected DynamicObjectCollection makeBodyEntries(DynamicObject svc, DynamicObject api) {
        checkApiParam(api);
        DynamicObjectCollection inputEntry = svc.getDynamicObjectCollection("bodyentryentity");
        inputEntry.clear();

        // The selector here is execution_type, not type, and only EXECUTE and PUSH are accepted; a
        // null value makes the switch throw NullPointerException.
        String type = api.getString("execution_type");
        switch (type) {
            case "EXECUTE":
                // The referenced trigger is reloaded by id, so params_entryentity is read from the
                // loaded copy and not from the API's reference.
                trigger = DataCopyTrigger.get(trigger.getLong("id"));
                DynamicObjectCollection params = trigger.getDynamicObjectCollection("params_entryentity");
                IscApiUtil.addParam2Input(inputEntry, params);
                break;
            case "PUSH":
                // PUSH describes the inputs from the scheme's source object fields, filtered by
                // the scheme's input field map.
                MetaDataSchema metaData = MetaDataSchema.getSchema(sourceMeta.getLong("id"));
                Map<String, Object> srcFields = IscApiUtil.getInputFields(dataCopy);
                IscApiUtil.addInput(inputEntry, metaData, srcFields);
                break;
            default:
                throw new IscBizException("不支持的启动方案转API的类型:" + type);
        }
        return inputEntry;
    }

    private void checkApiParam(DynamicObject api) {
        String number = api.getString("number");

        // 检查一：必须关联启动方案
        trigger = api.getDynamicObject("trigger");
        if (trigger == null) {
            throw new IscBizException("发布编码为（" + number + "）的启动方案转API到开放平台失败，原因：启动方案转API没有关联【启动方案】。");
        }

        // 检查二：必须关联集成方案
        dataCopy = api.getDynamicObject("data_copy");
        if (dataCopy == null) {
            throw new IscBizException("发布编码为（" + number + "）的启动方案转API到开放平台失败，原因：启动方案转API没有关联【集成方案】。");
        }
        // From here on the cached dataCopy is the object loaded by id, and sourceMeta is read from
        // it.
        dataCopy = DataCopySchema.get(dataCopy.getLong("id"));

        // 检查三：必须有源对象
        this.sourceMeta = dataCopy.getDynamicObject("source_schema");
        if (sourceMeta == null) {
            throw new IscBizException("发布编码为（" + number + "）的启动方案转API到开放平台失败，原因：启动方案转API关联的集成方案没有关联的【源对象】。");
        }
    }

    @Override
    protected DynamicObjectCollection makeRespEntries(DynamicObject svc, DynamicObject api) {
        DynamicObjectCollection outputEntries = svc.getDynamicObjectCollection("respentryentity");
        outputEntries.clear();

        // The response is a single top-level row named data, described as the task ID, of INTEGER
        // type and not multi-valued.
        DynamicObject outputEntry = outputEntries.addNew();
        DataType integer = DataType.INTEGER;
        outputEntry.set("id", IscApiUtil.getId());
        outputEntry.set("respparamname", "data");
        outputEntry.set("respdes", "任务ID");
        outputEntry.set("respparamtype", integer.type());
        Object example = integer.defaultValue();
        // A default of - is stored as is; any other default is stored as its JSON text, so a
        // string default gains quotes.
        outputEntry.set("respexample", "-".equals(example) ? "-" : JSON.toJSONString(example));
        outputEntry.set("is_resp_mul_value", Boolean.FALSE);
        outputEntry.set("pid", 0L);
        outputEntry.set("resp_level", 1);

        return outputEntries;
    }
}
