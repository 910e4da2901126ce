/*
 * Aggregation that counts the array entries that are non-null and not blank after trimming their
 * text; a null value counts as 0.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;

public class Count implements Aggregation {

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (value == null) {
			return 0;
		}
		Object[] array = (Object[])value;
		int count = 0;
		for (Object v : array) {
			// Example: {"a", " ", null, 5} counts 2.
			if (v != null && v.toString().trim().length() > 0) {
				count++;
			}
		}
		return count;
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

	@Override
	public boolean acceptNull() {
		return true;
	}

}
