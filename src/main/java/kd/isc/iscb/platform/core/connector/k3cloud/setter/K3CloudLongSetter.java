package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class K3CloudLongSetter implements K3CloudSetter {
    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        modelDataMap.put(cloudDataMap.getKey(), D.l(cloudDataMap.getValue()));
    }
}
