package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A copy-on-write map: reads take no lock and see a stable snapshot, writes copy the map under a lock.
 * Note: putIfAbsent returns the value that is in the map afterwards (the given one if it was absent).
 */
public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {

	private volatile Map<K, V> map;

	public ReadLockFreeMap() {
		this(16);
	}

	public ReadLockFreeMap(int capacity) {
		map = new HashMap<K, V>(capacity);
	}

	@Override
	public V get(Object key) {
		return map.get(key);
	}

	@Override
	public boolean containsKey(Object key) {
		return map.containsKey(key);
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public synchronized V put(K key, V value) {
		Map<K, V> m = new HashMap<K, V>(map);
		V old = m.put(key, value);
		map = m;
		return old;
	}

	/** Puts value when key is absent; returns the value mapped to key afterwards. */
	@Override
	public synchronized V putIfAbsent(K key, V value) {
		V old = map.get(key);
		if (old != null) {
			return old;
		}
		put(key, value);
		return value;
	}

	@Override
	public synchronized V remove(Object key) {
		if (!map.containsKey(key)) {
			return null;
		}
		Map<K, V> m = new HashMap<K, V>(map);
		V old = m.remove(key);
		map = m;
		return old;
	}

	@Override
	public synchronized void clear() {
		map = new HashMap<K, V>();
	}

	/** A read-only snapshot of the entries. */
	@Override
	public Set<Map.Entry<K, V>> entrySet() {
		return Collections.unmodifiableMap(map).entrySet();
	}
}
