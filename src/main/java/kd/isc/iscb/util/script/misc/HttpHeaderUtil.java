package kd.isc.iscb.util.script.misc;

import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpHeaderUtil {
	private HttpHeaderUtil() {
	}

	/** A copy of the map given at args[index], or null if there is none. */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> copyHeaders(Object[] args, int index) {
		if (index >= args.length || !(args[index] instanceof Map)) {
			return null;
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (Map.Entry<Object, Object> e : ((Map<Object, Object>) args[index]).entrySet()) {
			m.put(String.valueOf(e.getKey()), e.getValue());
		}
		return m;
	}
}
