// Stand-in for the host platform's API (kd.bos): locks by key inside this JVM; a lock belongs to the DLock object that took it, and is re-entrant for it.
package kd.bos.dlock;

import java.util.HashMap;
import java.util.Map;

public class DLock implements AutoCloseable {
	private static final Map<String, DLock> OWNERS = new HashMap<>();
	private final String key;

	private DLock(String key) {
		this.key = key;
	}

	public static DLock create(String key) {
		return new DLock(key);
	}

	public DLock fastMode() {
		return this;
	}

	public boolean tryLock() {
		synchronized (OWNERS) {
			DLock owner = OWNERS.get(key);
			if (owner == null) {
				OWNERS.put(key, this);
				return true;
			}
			return owner == this;
		}
	}

	/** Waits up to {@code millis} milliseconds for the lock. */
	public boolean tryLock(int millis) {
		long end = System.currentTimeMillis() + millis;
		synchronized (OWNERS) {
			while (!tryLock()) {
				long left = end - System.currentTimeMillis();
				if (left <= 0) {
					return false;
				}
				wait(OWNERS, left);
			}
			return true;
		}
	}

	public void lock() {
		synchronized (OWNERS) {
			while (!tryLock()) {
				wait(OWNERS, 0);
			}
		}
	}

	public void unlock() {
		synchronized (OWNERS) {
			if (OWNERS.remove(key, this)) {
				OWNERS.notifyAll();
			}
		}
	}

	public void close() {
		unlock();
	}

	private static void wait(Object o, long millis) {
		try {
			o.wait(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted while waiting for a lock", e);
		}
	}
}
