package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/** The plan of an "auto" trigger: an interval (runs per hour) or d/w/m at the start hour gives a quartz cron that checkCron accepts. */
public class DataCopyCronTest {
	@Test
	public void intervalsGiveValidCrons() {
		TimeSpan start = new TimeSpan(9, 41, 5, 0);
		// The start is 9:41. "2" runs per hour gives every 30 minutes, "1" gives minute 0, d/w/m
		// fire at 9:00, and "d1" takes hour 1 instead of the start hour.
		String[][] cases = { { "2", "0 0/30 * * * ?" }, { "1", "0 0 * * * ?" }, { "d", "0 0 9 ? * *" }, { "w", "0 0 9 ? * MON" },
				{ "m", "0 0 9 1 * ?" }, { "d1", "0 0 1 ? * *" } };
		for (String[] c : cases) {
			String cron = DataCopyTaskUtil.buildCron(c[0], start);
			assertEquals(c[0], c[1], cron);
			DataCopyTaskUtil.checkCron(cron);
		}
		// Hour 25 is out of range. Both this and the empty string must raise IscBizException.
		for (String bad : new String[] { "0 0 25 * * ?", "" }) {
			try {
				DataCopyTaskUtil.checkCron(bad);
				fail(bad);
			} catch (IscBizException e) {
				// refused
			}
		}
	}
}
