/*
 * Aggregation that replaces a value, or each element of an array value in place, with the result
 * of D.s, at the AFTER_VALUE_CONVERT stage.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;

public class StringParser implements Aggregation {

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		// Only one array level is walked; a nested array element is passed to D.s as a whole.
		if (value instanceof Object[]) {
			Object[] values = (Object[])value;
			for (int i = 0; i < values.length; i++) {
				values[i] = parseString(values[i]);
			}
		} else {
			value = parseString(value);
		}
		return value;
	}

	private Object parseString(Object value) {
		return D.s(value);
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

}
