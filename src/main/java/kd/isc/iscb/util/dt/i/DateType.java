/*
 * Narrows any value that D.t accepts to a Timestamp at local midnight; forSave and forJson narrow
 * again first, so they also take raw values, and give a java.sql.Date or yyyy-MM-dd text.
 */
package kd.isc.iscb.util.dt.i;

import java.sql.Timestamp;
import java.util.Calendar;

import kd.isc.iscb.util.dt.D;

/** A date without time of day: the value is a Timestamp at 00:00 local time. */
public class DateType extends AbstractSimpleDataType {

	public DateType() {
		super("date");
	}

	@Override
	protected Object convert(Object value) {
		// Calendar.getInstance uses the default time zone, so a time of 13:45:10.250 becomes
		// 00:00:00.000 of the same local day.
		Calendar c = Calendar.getInstance();
		c.setTime(D.t(value));
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return new Timestamp(c.getTimeInMillis());
	}

	@Override
	public Object forSave(Object innerValue) {
		Timestamp t = (Timestamp) narrow(innerValue);
		return t == null ? null : new java.sql.Date(t.getTime());
	}

	@Override
	public Object forJson(Object innerValue) {
		Timestamp t = (Timestamp) narrow(innerValue);
		return t == null ? null : D.format(t, "yyyy-MM-dd");
	}
}
