package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

public class K3CloudDoubleSetter implements K3CloudSetter {
    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        Object value = cloudDataMap.getValue();
        if (null == value) {
            modelDataMap.put(cloudDataMap.getKey(), null);
        } else {
            modelDataMap.put(cloudDataMap.getKey(), Double.valueOf(value.toString()));
        }
    }
}
