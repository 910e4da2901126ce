package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

public class K3CloudFloatSetter implements K3CloudSetter {
    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Object value = cloudDataMap.getValue();
        if (null == value) {
            modelDataMap.put(cloudDataMap.getKey(), 0.0);
        } else {
            modelDataMap.put(cloudDataMap.getKey(), Float.valueOf(cloudDataMap.getValue().toString()));
        }
    }
}
