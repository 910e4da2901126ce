// Stand-in for the host platform's API (kd.bos): reads the creation time out of ids made by IDService.
package kd.bos.id;

import java.util.Calendar;
import java.util.Date;

public class ID {
	public static Date getCreateTime(long id) {
		return new Date((id >>> IDService.SHIFT) + IDService.EPOCH);
	}

	public static Date getCreateTime(String id) {
		return getCreateTime(Long.parseLong(id.trim()));
	}

	/** Ids made on the day (local time) of {@code day}. */
	public static IDRange getIDRangeOfDay(Date day) {
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis() - IDService.EPOCH;
		return new IDRange(start << IDService.SHIFT, ((start + 86400000L) << IDService.SHIFT) - 1);
	}
}
