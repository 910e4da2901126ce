/*
 * Stores a duration as four int parts exactly as given, without normalising. So TimeSpan(0, 90, 0,
 * 0) keeps 90 minutes and toString prints "00:90:00.000".
 */
package kd.isc.iscb.util.script.feature.tool.date;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Ops;

/** A length of time; scripts make one with TimeSpan(hours, minutes, seconds, millis). */
public class TimeSpan {
	private final int hours, minutes, seconds, millis;

	public TimeSpan(int hours, int minutes, int seconds, int millis) {
		this.hours = hours;
		this.minutes = minutes;
		this.seconds = seconds;
		this.millis = millis;
	}

	public int getHours() {
		return hours;
	}

	public int getMinutes() {
		return minutes;
	}

	/**
	 * Widens to long before multiplying, so 1000 hours gives 3,600,000,000 ms without int
	 * overflow.
	 */
	public long toMillis() {
		return ((hours * 60L + minutes) * 60L + seconds) * 1000L + millis;
	}

	public String toString() {
		return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, millis);
	}

	/** The script function TimeSpan(hours, minutes, seconds, millis); missing parts are 0. */
	public static final class Fn implements NativeFunction {
		public String name() {
			return "TimeSpan";
		}

		public Object call(ScriptContext ctx, Object[] args) {
			int[] v = new int[4];
			// Arguments beyond the fourth are ignored, and each part is truncated to int through
			// num, so 1.5 hours becomes 1.
			for (int i = 0; i < 4 && i < args.length; i++) {
				v[i] = Ops.num(args[i]).intValue();
			}
			return new TimeSpan(v[0], v[1], v[2], v[3]);
		}
	}
}
