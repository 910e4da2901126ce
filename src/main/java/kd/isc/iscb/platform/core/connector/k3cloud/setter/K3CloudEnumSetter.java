package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

public class K3CloudEnumSetter implements K3CloudSetter {
    @Override
    public void setObjValue(Map<String,Object> modelDataMap, Map.Entry<String,Object> cloudDataMap) {
        modelDataMap.put(cloudDataMap.getKey(),cloudDataMap.getValue());
    }
}
