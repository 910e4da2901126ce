package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An insertion-ordered map for round-robin use: first() returns the head entry and moves it to the tail,
 * so successive calls go through the entries in turn.
 */
public class RollMap<K, V> {

	private final LinkedHashMap<K, V> map;

	public RollMap(int capacity) {
		map = new LinkedHashMap<K, V>(capacity);
	}

	public V get(K key) {
		return map.get(key);
	}

	public void put(K key, V value) {
		map.put(key, value);
	}

	public V remove(K key) {
		return map.remove(key);
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public int size() {
		return map.size();
	}

	/** A snapshot of the values, in order. */
	public Collection<V> values() {
		return new ArrayList<V>(map.values());
	}

	/** The head entry (moved to the tail), or null when empty. */
	public Map.Entry<K, V> first() {
		Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
		if (!it.hasNext()) {
			return null;
		}
		Map.Entry<K, V> e = it.next();
		K key = e.getKey();
		V value = e.getValue();
		it.remove();
		map.put(key, value);
		return new AbstractMap.SimpleImmutableEntry<K, V>(key, value);
	}
}
