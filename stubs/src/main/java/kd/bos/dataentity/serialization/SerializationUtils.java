// Stand-in for the host platform's API (kd.bos): JSON text of an object (fastjson).
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
	public static String toJsonString(Object o) {
		return JSON.toJSONString(o);
	}
}
