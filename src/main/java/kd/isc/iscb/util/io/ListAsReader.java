package kd.isc.iscb.util.io;

import java.util.Collection;
import java.util.Iterator;

/**
 * Reads the items of a collection (a null item is skipped, since null marks the end).
 */
public class ListAsReader<T> implements ObjectReader<T> {

	private final int total;
	private Iterator<? extends T> it;

	public ListAsReader(Collection<? extends T> items) {
		this.total = items.size();
		this.it = items.iterator();
	}

	@Override
	public T read() {
		while (it != null && it.hasNext()) {
			T t = it.next();
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	@Override
	public int getTotalCount() {
		return total;
	}

	@Override
	public void close() {
		it = null;
	}
}
