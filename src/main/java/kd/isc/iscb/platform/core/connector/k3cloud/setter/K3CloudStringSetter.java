/*
 * Stores a field value as text: null and String values are stored as they are, and anything else
 * is stored as whatever D.s returns.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;
import java.util.Map.Entry;

import kd.isc.iscb.util.dt.D;

public class K3CloudStringSetter implements K3CloudSetter {

	@Override
	public void setObjValue(Map<String, Object> modelDataMap, Entry<String, Object> cloudDataMap) {

		Object value = cloudDataMap.getValue();
		if(value == null) {
			modelDataMap.put(cloudDataMap.getKey(), null);
		} else if(value instanceof String) {
			modelDataMap.put(cloudDataMap.getKey(), value);
		} else {
			modelDataMap.put(cloudDataMap.getKey(), D.s(value));
		}
	}

}
