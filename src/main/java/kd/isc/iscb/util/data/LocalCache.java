package kd.isc.iscb.util.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A thread-safe in-memory cache of at most maxSize entries; the least recently used entry goes first.
 */
public class LocalCache<K, V> {

	private final LinkedHashMap<K, V> map;

	public LocalCache(final int maxSize) {
		map = new LinkedHashMap<K, V>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
				return size() > maxSize;
			}
		};
	}

	public synchronized V get(K key) {
		return map.get(key);
	}

	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	public synchronized V remove(K key) {
		return map.remove(key);
	}

	public synchronized boolean isEmpty() {
		return map.isEmpty();
	}

	/** A snapshot of the values (the cache may change while it is walked). */
	public synchronized Collection<V> values() {
		return new ArrayList<V>(map.values());
	}
}
