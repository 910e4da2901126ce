/*
 * Scalar type producing java.sql.Time. Existing Time values pass through unchanged. JSON output is
 * the narrowed time passed through D.s.
 */
package kd.isc.iscb.util.dt.i;

import java.sql.Time;

import kd.isc.iscb.util.dt.D;

/** A time of day; strings may be HH:mm[:ss] or a full date-time. */
public class TimeType extends AbstractSimpleDataType {

	public TimeType() {
		super("time");
	}

	@Override
	protected Object convert(Object value) {
		if (value instanceof Time) {
			return value;
		}
		if (value instanceof String) {
			String s = ((String) value).trim();
			// Text counts as a bare time when it has no '-' or '/' and has a colon after the first
			// character. Five characters such as "09:30" get ":00" appended, so Time.valueOf sees
			// "09:30:00".
			if (s.indexOf('-') < 0 && s.indexOf('/') < 0 && s.indexOf(':') > 0) {
				return Time.valueOf(s.length() == 5 ? s + ":00" : s);
			}
		}
		// Any other value, including text with a date part, goes through D.t, and only its
		// millisecond instant is kept.
		return new Time(D.t(value).getTime());
	}

	@Override
	public Object forJson(Object innerValue) {
		return D.s(narrow(innerValue));
	}
}
