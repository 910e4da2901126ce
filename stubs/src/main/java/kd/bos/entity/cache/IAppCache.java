// Stand-in for the host platform's API (kd.bos): an application-wide key/value cache.
package kd.bos.entity.cache;

public interface IAppCache {
	<T> T get(String key, Class<T> type);

	void put(String key, Object value);

	void remove(String key);
}
