// Stand-in for the host platform's API (kd.bos): the smallest and largest id of a period.
package kd.bos.id;

public class IDRange {
	private final long minId, maxId;

	IDRange(long minId, long maxId) {
		this.minId = minId;
		this.maxId = maxId;
	}

	public long getMinId() {
		return minId;
	}

	public long getMaxId() {
		return maxId;
	}
}
