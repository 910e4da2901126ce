// Stand-in for the host platform's API (kd.bos): application caches by name, kept in this JVM.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {
	private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();
	private final Map<String, Object> map = new ConcurrentHashMap<>();

	public static IAppCache get(String name) {
		return CACHES.computeIfAbsent(name, k -> new AppCache());
	}

	@SuppressWarnings("unchecked")
	public <T> T get(String key, Class<T> type) {
		return (T) map.get(key);
	}

	public void put(String key, Object value) {
		if (value == null) {
			map.remove(key);
		} else {
			map.put(key, value);
		}
	}

	public void remove(String key) {
		map.remove(key);
	}
}
