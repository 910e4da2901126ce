package kd.isc.iscb.util.misc;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Makes named locks (the platform sets a distributed one into INSTANCE).
 */
public abstract class LockFactory {

	public static final AtomicReference<LockFactory> INSTANCE = new AtomicReference<LockFactory>();

	public interface Lock {
		boolean tryLock(int timeout);

		void unLock();

		void close();
	}

	public abstract Lock getLock(String key);
}
