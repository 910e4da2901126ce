/*
 * Aggregation that splits a value's text into a String array, using the text in the spec's
 * parentheses as the separator. A null value becomes an empty array, and an array value yields a
 * new array holding each element's split result.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;

public class Split implements Aggregation {

	private String s;
	
	public Split(String aggr) {
		int i = aggr.indexOf('(');
		int j = aggr.lastIndexOf(')');
		this.s = aggr.substring(i + 1, j);
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (value == null) {
			return new String[0];
		}
		if (value instanceof Object[]) {
			Object[] values = (Object[])value;
			Object[] array = new Object[values.length];
			for (int i = 0; i < values.length; i++) {
				array[i] = calc(values[i], src);
			}
			return array;
		} else {
			String s = value.toString();
			// String.split treats the separator as a regular expression, so characters such as "."
			// or "|" carry regex meaning.
			return s.split(this.s);
		}
	}

	@Override
	public RunAt runAt() {
		return RunAt.BEFORE_VALUE_CONVERT;
	}

}
