package kd.isc.iscb.util.io;

/**
 * Pulls items one by one: read() returns the next item, or null at the end.
 */
public interface ObjectReader<T> extends AutoCloseable {

	T read();

	/** The number of items, when known (else -1). */
	int getTotalCount();

	@Override
	void close();
}
