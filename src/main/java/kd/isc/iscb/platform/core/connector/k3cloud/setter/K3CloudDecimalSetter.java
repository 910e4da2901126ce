package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.math.BigDecimal;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class K3CloudDecimalSetter implements K3CloudSetter {

        @Override
        public void setObjValue(Map<String,Object> modelDataMap, Map.Entry<String,Object> cloudDataMap) {
            String value = D.s(cloudDataMap.getValue());
            if(null!=value&&value.contains("E")){
                BigDecimal bigDecimal = new BigDecimal(value);
                modelDataMap.put(cloudDataMap.getKey(),bigDecimal.toPlainString());
            }else{
                modelDataMap.put(cloudDataMap.getKey(),D.n(value));
            }

        }
}
