package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.connector.k3cloud.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

public class K3CloudF7Setter implements K3CloudSetter {
    private Map<Object, List<Object>> dataTypeMap;

    private K3CloudProxyContext ctx;

    public K3CloudF7Setter(K3CloudProxyContext ctx, Map<Object, List<Object>> dataTypeMap) {
        super();
        this.dataTypeMap = dataTypeMap;
        this.ctx = ctx;
    }

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Map<String, Object> cloumMap = new HashMap<>(16);
        String cloudDataMapKey = cloudDataMap.getKey();
        Object cloudDataMapValue = cloudDataMap.getValue();
        String entity = D.s(dataTypeMap.get(cloudDataMapKey).get(1));
        String fieldKey = K3CloudBizAction.getPrimaryKeyBySchema(ctx, entity);
        if (cloudDataMapValue instanceof Map) {
            setRefFromMap(modelDataMap, cloumMap, cloudDataMapKey, (Map)cloudDataMapValue, entity, fieldKey);
        } else {
            //F7对象  也是存储成一个对象   KH001
            modelDataMap.put(cloudDataMapKey, cloumMap);
            cloumMap.put(fieldKey, cloudDataMapValue);
        }

    }

    private void setRefFromMap(Map<String, Object> modelDataMap, Map<String, Object> cloumMap, String cloudDataMapKey, Map<String, Object> cloudDataMapValue, String entity, String fieldKey) {
        if (isEmpty(cloudDataMapValue)) {// 使用非克隆的数据判断是否为空
            modelDataMap.put(cloudDataMapKey, null);
            return;
        }

        Map<String, Object> data = new HashMap<>(cloudDataMapValue);
        Object fieldValue = data.remove(fieldKey); // 获取主键属性的值
        Object defaultValue = data.remove("$default"); // 获取用来表示是否设置默认值的属性的值
        if (!ObjectUtils.isEmpty(fieldValue)) { // 主键属性含有值，则直接设置主键属性值
            modelDataMap.put(cloudDataMapKey, cloumMap);
            cloumMap.put(fieldKey, fieldValue);
        } else if (!data.isEmpty()) { // 主键属性为空，其他属性有值时，则根据这些属性条件查询基础资料获取ID
            Object id = queryIdByData(entity, data, fieldKey);
            modelDataMap.put(cloudDataMapKey, cloumMap);
            cloumMap.put(fieldKey, id);
        } else if (!ObjectUtils.isEmpty(defaultValue)) {
            modelDataMap.put(cloudDataMapKey, cloumMap);
            cloumMap.put(fieldKey, defaultValue);
        }
    }

    private boolean isEmpty(Map<String, Object> cloudDataMapValue) {
        boolean b = true;
        for (Object value : cloudDataMapValue.values()) {
            if (value != null && !"".equals(value)) {
                b = false;
                break;
            }
        }
        return b;
    }

    private Object queryIdByData(String entity, Map<String, Object> data, String fieldKey) {
        String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
        // 查询条件
        Map<String, Object> param = new HashMap<>(3);
        // 表单编码
        param.put("FormId", entity);
        // 查询字段
        param.put("FieldKeys", fieldKey);
        // 过滤条件
        param.put("FilterString", getFilter(data));
        List<Object> params = Collections.singletonList(param);
        List<List<Object>> obj = (List)NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
        CheckResult checkResult = new CheckResult(ctx, params, url);
        obj = (List<List<Object>>)checkResult.check(obj);
        if (ObjectUtils.isEmpty(obj)) {
            throw new IscBizException("基础资料： (" + entity + ") 中不存在条件为 (" + data + ") 的数据");
        }

        return obj.get(0).get(0);// 返回查询到的第一条数据的ID
    }

    private Object getFilter(Map<String, Object> data) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map.Entry<String, Object> m : data.entrySet()) {
            stringBuilder.append(m.getKey()).append(" = ").append('\'').append(escapeLiteral(K3CloudBizAction.getFieldValue(ctx, m.getValue()))).append('\'').append(" and ");
        }
        return stringBuilder.substring(0, stringBuilder.length() - 5);
    }

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
