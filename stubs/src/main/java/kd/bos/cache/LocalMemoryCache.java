// Stand-in for the host platform's API (kd.bos): an in-JVM key/value cache whose entries expire after the configured timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
	private final Map<String, Object[]> map = new ConcurrentHashMap<>();
	private final long timeoutMillis;

	LocalMemoryCache(long timeoutMillis) {
		this.timeoutMillis = timeoutMillis;
	}

	public Object get(String key) {
		Object[] e = map.get(key);
		if (e == null) {
			return null;
		}
		if (timeoutMillis > 0 && (Long) e[1] < System.currentTimeMillis()) {
			map.remove(key, e);
			return null;
		}
		return e[0];
	}

	public void put(String key, Object value) {
		map.put(key, new Object[] { value, System.currentTimeMillis() + timeoutMillis });
	}

	public boolean contains(String key) {
		return get(key) != null;
	}

	public void remove(String key) {
		map.remove(key);
	}

	public void remove(String[] keys) {
		for (String k : keys) {
			map.remove(k);
		}
	}

	public void clear() {
		map.clear();
	}
}
