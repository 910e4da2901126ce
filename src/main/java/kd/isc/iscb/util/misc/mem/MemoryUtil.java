package kd.isc.iscb.util.misc.mem;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;

import kd.isc.iscb.util.dt.D;

/**
 * The heap state of this JVM, refreshed by a daemon that calls refreshState() over and over.
 */
public final class MemoryUtil {

	/** Share of the maximum heap in use above which memory is short. */
	private static final double SHORT_RATIO = 0.85;

	private static volatile double usedRatio;

	private MemoryUtil() {
	}

	/** Reads the heap usage, then waits a second (the caller resubmits itself at once). */
	public static void refreshState() {
		MemoryUsage u = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		long max = u.getMax() > 0 ? u.getMax() : u.getCommitted();
		usedRatio = max <= 0 ? 0 : (double) u.getUsed() / max;
		D.sleep(1000);
	}

	/** True when the heap was nearly full at the last refresh. */
	public static boolean isMemoryShort() {
		return usedRatio > SHORT_RATIO;
	}
}
