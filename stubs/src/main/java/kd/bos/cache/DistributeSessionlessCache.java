// Stand-in for the host platform's API (kd.bos): the "distributed" cache, kept in this JVM with per-entry timeouts.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {
	private final Map<String, Object[]> map = new ConcurrentHashMap<>();

	public void put(String key, String value, int timeoutSeconds) {
		map.put(key, new Object[] { value, System.currentTimeMillis() + timeoutSeconds * 1000L });
	}

	public boolean contains(String key) {
		Object[] e = map.get(key);
		if (e != null && (Long) e[1] < System.currentTimeMillis()) {
			map.remove(key, e);
			return false;
		}
		return e != null;
	}

	public void remove(String key) {
		map.remove(key);
	}
}
