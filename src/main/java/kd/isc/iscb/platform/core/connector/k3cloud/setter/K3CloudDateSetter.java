package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.text.SimpleDateFormat;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class K3CloudDateSetter implements K3CloudSetter {
    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        /**
         * 写入星空，只需要保留日期
         */
        Object value = cloudDataMap.getValue();
        if (null == value) {
            modelDataMap.put(cloudDataMap.getKey(), null);
        } else {
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            modelDataMap.put(cloudDataMap.getKey(), df.format(D.t(value)));
        }
    }
}
