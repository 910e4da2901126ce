/*
 * Aggregation that turns a value, or each element of an array value in place, into a date. With no
 * pattern it delegates to D.t. With a pattern given in parentheses, it parses the text with
 * SimpleDateFormat into a Timestamp.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DataTypeError;

public class DateParser implements Aggregation {

	private String format;
	
	public DateParser(String aggr) {
		// Example: "date(yyyy-MM-dd)" sets format to yyyy-MM-dd, while a spec without "(" leaves
		// format null.
		int i = aggr.indexOf('(');
		if (i > 0) {
			int j = aggr.indexOf(')');
			format = aggr.substring(i + 1, j);
		}
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (value instanceof Object[]) {
			Object[] values = (Object[])value;
			for (int i = 0; i < values.length; i++) {
				values[i] = cast(values[i]);
			}
			return value;
		} else {
			return cast(value);
		}
	}
	
	private Object cast(Object value) {
		if (isNull(value)) {
			return null;
		}
		if (format == null) {
			return D.t(value);
		} else {
			String s = D.s(value);
			if (s == null) {
				return null;
			}
			try {
				// A new SimpleDateFormat is built for each call because that class keeps mutable
				// state. A parse failure becomes an INVALID_DATE_STRING error carrying the text.
				return new Timestamp(new SimpleDateFormat(format).parse(s).getTime());
			} catch (ParseException e) {
				throw DataTypeError.INVALID_DATE_STRING.create(e, s);
			}
		}
	}

	private boolean isNull(Object value) {
		// Both null and the empty string yield null instead of a parse attempt.
		return value == null
				|| "".equals(value);
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

}
