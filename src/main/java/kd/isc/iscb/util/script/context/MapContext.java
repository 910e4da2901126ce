/*
 * Exposes a caller's Map as a Context that accepts every write. contains uses containsKey, so a
 * key mapped to null counts as present, and getMap hands back the same map.
 */
package kd.isc.iscb.util.script.context;

import java.util.Map;

public class MapContext implements Context {
	private final Map<String, Object> map;

	public MapContext(Map<String, Object> map) {
		this.map = map;
	}

	public Object get(String name) {
		return map.get(name);
	}

	public boolean set(String name, Object value) {
		map.put(name, value);
		return true;
	}

	public boolean contains(String name) {
		return map.containsKey(name);
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
