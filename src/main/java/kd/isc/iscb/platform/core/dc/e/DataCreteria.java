/*
 * Parses a "field=value" expression (it must contain '=') and tests whether a data map's field,
 * compared as text, equals that value; a null expected value matches only a missing or null field.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class DataCreteria {
	private String field;
	private String value;
	
	public DataCreteria(String expr) {
		int index = expr.indexOf('=');
		field = expr.substring(0, index).trim();
		value = D.s(expr.substring(index + 1)); 
	}

	public boolean matches(Map<String, Object> data) {
		Object value = data.get(field);
		if (value == null) {
			return this.value == null;
		} else {
			return value.toString().equals(this.value);
		}
	}

}
