package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class K3CloudBaseSetter implements K3CloudSetter {

    private Map<Object, List<Object>> dataTypeMap;

    private K3CloudProxyContext ctx;

    public K3CloudBaseSetter(K3CloudProxyContext ctx, Map<Object, List<Object>> dataTypeMap) {
        super();
        this.dataTypeMap = dataTypeMap;
        this.ctx = ctx;
    }

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Map<String, Object> cloumMap = new HashMap<>();
        String key = cloudDataMap.getKey();
        Object value = cloudDataMap.getValue();
        if (null == value) {
            modelDataMap.put(key, null);
        } else {
            Object schema = dataTypeMap.get(key).get(1);
            if (!StringUtil.isEmpty(D.s(schema))) {
                Map<Object, List<Object>> entityEntryMetaDataToMap = K3CloudBizAction.getEntryMetaDate(ctx, schema);
                String fieldKey = K3CloudBizAction.getPrimaryKey(entityEntryMetaDataToMap);

                // 存储成一个对象
                modelDataMap.put(key, cloumMap);
                cloumMap.put(fieldKey, D.s(value));
            } else {
                modelDataMap.put(cloudDataMap.getKey(), cloudDataMap.getValue());
            }
        }
    }
}
