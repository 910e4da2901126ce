package kd.isc.iscb.util.io;

/**
 * Pushes items one by one; commit() ends a successful run, rollback(error) a failed one and tells whether
 * the error was handled.
 */
public interface ObjectWriter<T> {

	void write(T item);

	void commit();

	boolean rollback(Throwable error);
}
