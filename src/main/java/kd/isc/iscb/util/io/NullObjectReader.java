package kd.isc.iscb.util.io;

/**
 * A reader with no items.
 */
public class NullObjectReader<T> implements ObjectReader<T> {

	@Override
	public T read() {
		return null;
	}

	@Override
	public int getTotalCount() {
		return 0;
	}

	@Override
	public void close() {
		// nothing to release
	}
}
