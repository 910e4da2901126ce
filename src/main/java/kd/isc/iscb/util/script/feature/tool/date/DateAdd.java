/*
 * Returns a new Date shifted by the span's total milliseconds; negative spans move it earlier.
 */
package kd.isc.iscb.util.script.feature.tool.date;

import java.util.Date;

public final class DateAdd {
	private DateAdd() {
	}

	public static Date calc(Date date, TimeSpan span) {
		return new Date(date.getTime() + span.toMillis());
	}
}
