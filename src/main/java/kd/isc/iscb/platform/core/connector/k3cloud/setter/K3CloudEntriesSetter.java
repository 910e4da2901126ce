package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudQueryBillObject;
import kd.isc.iscb.platform.core.connector.k3cloud.QueryCloudData;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class K3CloudEntriesSetter implements K3CloudSetter {

private Map<Object, List<Object>> dataTypeMap;
private Boolean isInsert;
private K3CloudProxyContext ctx;
private Map<String, List<String>> judgeFields;
private Map<Object, List<Object>> entryMetaDate;

    public K3CloudEntriesSetter(K3CloudProxyContext ctx, Map<Object, List<Object>> dataTypeMap, Map<String, List<String>> judgeFields, Boolean isInsert) {
        this.dataTypeMap = dataTypeMap;
        this.isInsert = isInsert;
        this.ctx = ctx;
        this.judgeFields = judgeFields;
    }

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        String key = cloudDataMap.getKey();
        Object value = cloudDataMap.getValue();
        if (value instanceof Map) { // 分录对象
            getEntryFromMap(modelDataMap, key, (Map)value);
        } else if (value instanceof List) { // 分录对象列表
            getEntryFromList(modelDataMap, key, value);
        } else {
            modelDataMap.put(key, value);
        }
    }

    private void getEntryFromList(Map<String, Object> modelDataMap, String key, Object value) {
        List<Map<String, Object>> entryList = new ArrayList<>(((List)value).size());
        for (Map<String, Object> m : (List<Map<String, Object>>)value) {
            if (m.containsKey("Key") || m.containsKey("Value")) { // 字典数据
                modelDataMap.put(key, value);
                continue;
            }

            buildEntryData(modelDataMap, key, entryList, m);
        }
    }

    private void getEntryFromMap(Map<String, Object> modelDataMap, String key, Map<String, Object> value) {
        List<Map<String, Object>> entryList = new ArrayList<>(value.size());
        buildEntryData(modelDataMap, key, entryList, value);
    }

    private void buildEntryData(Map<String, Object> modelDataMap, String key, List<Map<String, Object>> entryList, Map<String, Object> value) {
        checkOperationType(modelDataMap, key, value);

        Map<String, Object> entryEntityCloum = new LinkedHashMap<>(16);
        modelDataMap.put(key, entryList);
        Map<Object, List<Object>> entityEntryMetaDataToMap = K3CloudBizAction.getEntryMetaDate(ctx, dataTypeMap.get(key).get(1));
        entryList.add(K3CloudBizAction.getModelData(ctx, entityEntryMetaDataToMap, value,judgeFields, entryEntityCloum, null, isInsert));
    }

    /**
     * 校验分录更新时候，分录的新增与修改问题
     *
     * @param entryKey   分录的标识
     * @param entryValue 分录的数据
     */
    private void checkOperationType(Map<String, Object> modelDataMap, String entryKey, Map<String, Object> entryValue) {
        List<String> judgeField = judgeFields.get(entryKey);
        if (null != judgeField && judgeField.size() >= 1) {
            List<Object> entryType = dataTypeMap.get(entryKey);
            String schema = D.s(entryType.get(1));
            entryMetaDate = K3CloudBizAction.getEntryMetaDate(ctx, schema);
            String entryPk = D.s(entryValue.get("$pk"));
            entryPk = entryPk == null ? K3CloudBizAction.getPrimaryKey(entryMetaDate) : entryPk;// 获取分录PK

            String entityFullName = K3CloudBizAction.getFullNameBySchema(ctx, schema);// 获取分录全名
            if (isInsert) { // 分录的新增，新增分录的时候不能带入分录主键
                entryValue.remove(entryPk);
            } else {
                checkEntryOperationType(modelDataMap, entryKey, entryValue, judgeField, entryPk, entityFullName);// 如果是分录更新，则按候选键查询，确定分录是新增还是更新
            }

        } else {
            throw new IscBizException("分录（" + entryKey + "）未设置候选键!");
        }
    }

    /**
     * 分录更新时，分录的新增与修改的校验
     *
     * @param key        分录标识
     * @param judgeField 判断条件
     * @param fieldKey   分录主键
     * @param entityFullName 分录全名
     */
    private void checkEntryOperationType(Map<String, Object> modelDataMap, String key, Map<String, Object> value, List<String> judgeField, String fieldKey, String entityFullName) {
        String url = ctx.getRemoteURL() + "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";

        String entityPK = K3CloudBizAction.getPrimaryKey(dataTypeMap);
        entryUpdate(key, value, judgeField, fieldKey, entityFullName, url, entityPK, modelDataMap.get(entityPK));
    }

    private void entryUpdate(String key, Map<String, Object> value, List<String> judgeField, String fieldKey, String entityFullName, String url, String entityPK, Object entityId) {
        Map<String, Object> filterMap = new HashMap<>(1);
        filterMap.put(entityPK, entityId);
        Object entryFilter = getFilter(value, judgeField, filterMap);
        Object entryFieldKeys = getFieldKeys(key, fieldKey);
        List<List<Object>> entryPks = new K3CloudQueryBillObject(this.ctx, entityFullName, url, entryFieldKeys, entryFilter).invoke();
        int entrySize = entryPks.size();
        if (entrySize < 1) { // 如果查询不到分录数据
            value.remove(fieldKey);// 新增分录，分录的主键不能赋值
        } else if (entrySize > 1) {
            throw new IscBizException("分录(" + key + "）根据候选键条件：" + entryFilter + "查出分录数据" + entrySize + "条");
        } else {
            Object entryId = entryPks.get(0).get(0);
            value.put(fieldKey, entryId);
        }
    }

    private StringBuilder getFieldKeys(String pk, String fieldKey) {
        StringBuilder stringBuilder = new StringBuilder();
        if (null != fieldKey) {
            stringBuilder.append(pk).append('_').append(fieldKey);
        }
        return stringBuilder;
    }

    private Object getFilter(Map<String, Object> entryMap, List<String> judgeField, Map<String, Object> filterMap) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = judgeField.size();
        for (int i = 0; i < size; i++) {
            String key = judgeField.get(i);
            Object entryValue = entryMap.get(key);
            if (null == entryValue) {
                throw new IscBizException("分录候选键 (" + key + ") 未赋值");
            }
            List<Object> objects = entryMetaDate.get(key);
            Object fieldType = null;
            if (objects != null) {
                fieldType = objects.get(0);
            }
            Object filterValue = QueryCloudData.getFilterByType(this.ctx, entryValue, fieldType);
            stringBuilder.append(key).append(" = ").append('\'').append(escapeLiteral(filterValue)).append('\'');
            if (i < size - 1) {
                stringBuilder.append(" and ");
            }
        }
        if (filterMap != null) {
            for (Map.Entry<String, Object> m : filterMap.entrySet()) {
                stringBuilder.append(" and ").append(m.getKey()).append(" = ").append('\'').append(escapeLiteral(m.getValue())).append('\'');
            }
        }
        return stringBuilder;
    }

    private static String escapeLiteral(Object value) {
        return String.valueOf(value).replace("'", "''");
    }
}
