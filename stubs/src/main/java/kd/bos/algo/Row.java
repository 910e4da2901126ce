// Stand-in for the host platform's API (kd.bos): one row of a DataSet, values by selected field name.
package kd.bos.algo;

import java.util.Map;

public class Row {
	private final Map<String, Object> values;

	public Row(Map<String, Object> values) {
		this.values = values;
	}

	public Object get(String field) {
		if (values.containsKey(field)) {
			return values.get(field);
		}
		for (Map.Entry<String, Object> e : values.entrySet()) {
			if (e.getKey().equalsIgnoreCase(field)) {
				return e.getValue();
			}
		}
		throw new IllegalArgumentException("no field " + field + " in " + values.keySet());
	}
}
