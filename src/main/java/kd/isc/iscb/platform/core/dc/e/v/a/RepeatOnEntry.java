/*
 * Aggregation that repeats each value once for every row of a sibling entry. The constructor
 * replaces the last segment of the property path with the name in parentheses, so property a.b
 * with spec repeat(rows) reads a.rows from the source map. calc then walks the value array and
 * that entry array in parallel. It replaces each leaf value with an array that holds the value as
 * many times as the matching list has rows.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.PropertyEvaluator;

public class RepeatOnEntry implements Aggregation {

	private String[] path;
	
	public RepeatOnEntry(String property, String aggr) {
		int i = aggr.indexOf('(');
		int j = aggr.indexOf(')');
		String entry = aggr.substring(i + 1, j).trim();
		this.path = property.split("\\.");
		this.path[this.path.length - 1] = entry;
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		Object[] values = (Object[])value;
		Object[] entries = (Object[])PropertyEvaluator.getValue(src, path);
		dup_on(values, entries);
		return value;
	}

	private void dup_on(Object[] values, Object[] entries) {
		for (int i = 0; i < values.length; i++) {
			Object v = values[i];
			if (v instanceof Object[]) {
				// Nested value arrays are paired with the nested entry arrays at the same
				// position, so both structures must have the same shape.
				dup_on((Object[])v, (Object[])entries[i]);
			} else {
				values[i] = dup_on(v, (List<?>) entries[i]);
			}
		}
	}

	private Object[] dup_on(Object v, List<?> entries) {
		// Example: value 7 with a list of 3 rows becomes {7, 7, 7}, and an empty list gives an
		// empty array.
		Object[] list = new Object[entries.size()];
		for (int i = 0; i < list.length; i++) {
			list[i] = v;
		}
		return list;
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

}
