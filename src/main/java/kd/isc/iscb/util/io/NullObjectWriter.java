package kd.isc.iscb.util.io;

/**
 * A writer that drops what it is given.
 */
public class NullObjectWriter<T> implements ObjectWriter<T> {

	@Override
	public void write(T item) {
		// dropped
	}

	@Override
	public void commit() {
		// nothing was kept
	}

	@Override
	public boolean rollback(Throwable error) {
		return false;
	}
}
