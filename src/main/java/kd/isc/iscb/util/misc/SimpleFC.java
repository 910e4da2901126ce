package kd.isc.iscb.util.misc;

import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.dt.D;

/**
 * Simple flow control: at most maxTPS visits a second per key. A visit beyond the rate waits for its turn;
 * a key without a limit is never held.
 */
public final class SimpleFC {

	private static final ConcurrentHashMap<String, long[]> LIMITS = new ConcurrentHashMap<String, long[]>();

	private SimpleFC() {
	}

	public static void setMaxTPS(String ip, int port, int maxTPS) {
		setMaxTpsByKey(ip + ':' + port, maxTPS);
	}

	/** The limit of a connection (by its id). */
	public static void setMaxTPS(Object id, int maxTPS) {
		setMaxTpsByKey("#" + D.s(id), maxTPS);
	}

	public static void setMaxTpsByKey(String key, int maxTPS) {
		if (maxTPS <= 0) {
			LIMITS.remove(key);
			return;
		}
		long interval = 1000000000L / maxTPS;
		long[] slot = LIMITS.putIfAbsent(key, new long[] { interval, 0L });
		if (slot != null) {
			synchronized (slot) {
				slot[0] = interval;
			}
		}
	}

	/** A visit of a connection (by its id). */
	public static void visit(Object id) {
		visitByKey("#" + D.s(id));
	}

	public static void visitByKey(String key) {
		long[] slot = LIMITS.get(key);
		if (slot == null) {
			return;
		}
		long wait;
		synchronized (slot) {
			long now = System.nanoTime();
			long next = Math.max(slot[1], now);
			slot[1] = next + slot[0];
			wait = next - now;
		}
		if (wait > 0) {
			D.sleep(wait / 1000000L);
		}
	}
}
