package kd.isc.iscb.util.data;

/**
 * Counts over a sliding window of slots: the window is intervals slots of period milliseconds each.
 * inc and set act on the slot of the current time; get is the sum over the window, avg that sum divided
 * by the number of slots.
 */
public class Counter {

	private final long period;
	private final long[] stamps;
	private final int[] values;

	public Counter(int period, int intervals) {
		this.period = period;
		this.stamps = new long[intervals];
		this.values = new int[intervals];
		java.util.Arrays.fill(stamps, -1L);
	}

	private int slot(long now) {
		long stamp = now / period;
		int i = (int) (stamp % stamps.length);
		if (stamps[i] != stamp) {
			stamps[i] = stamp;
			values[i] = 0;
		}
		return i;
	}

	public synchronized void inc(int n) {
		values[slot(System.currentTimeMillis())] += n;
	}

	public synchronized void set(int n) {
		values[slot(System.currentTimeMillis())] = n;
	}

	public synchronized int get() {
		long current = System.currentTimeMillis() / period;
		int sum = 0;
		for (int i = 0; i < stamps.length; i++) {
			if (stamps[i] > current - stamps.length) {
				sum += values[i];
			}
		}
		return sum;
	}

	public int avg() {
		return get() / stamps.length;
	}
}
