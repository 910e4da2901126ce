package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class K3CloudBooleanSetter implements K3CloudSetter {
    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        // 转换成boolean
        modelDataMap.put(cloudDataMap.getKey(), D.x(cloudDataMap.getValue()));
    }
}
