/*
 * Collects initialization data for each InitData kind whose value shares a bit with the
 * includeData mask, keyed by the enum constant's name; a zero or negative mask yields an empty
 * map.
 */
package kd.isc.iscb.platform.core.util;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.s.InitData;

public class InitEnvUtil {

	public static Map<String, Object> prepareInitData(ConnectionWrapper cn, int includeData) {
		Map<String, Object> initData = new HashMap<String, Object>();

		if (includeData > 0) {
			for (InitData type : InitData.values()) {
				// Example: a mask of 3 selects every kind whose value has bit 1 or bit 2 set.
				if ((type.getValue() & includeData) != 0) {
					initData.put(type.name(), type.prepareData(cn));
				}
			}

		}
		return initData;
	}

}
