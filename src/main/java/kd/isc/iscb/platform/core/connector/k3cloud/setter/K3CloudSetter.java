/*
 * Common contract for writing one source entry into the outgoing model map.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;
import java.util.Map.Entry;

public interface K3CloudSetter {

    void setObjValue(Map<String, Object> modelDataMap, Entry<String, Object> cloudDataMap);
}
