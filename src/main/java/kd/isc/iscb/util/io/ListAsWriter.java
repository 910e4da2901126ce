package kd.isc.iscb.util.io;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the written items in a list.
 */
public class ListAsWriter<T> implements ObjectWriter<T> {

	private final List<T> list = new ArrayList<T>();

	@Override
	public void write(T item) {
		list.add(item);
	}

	@Override
	public void commit() {
		// the items are in the list as soon as they are written
	}

	@Override
	public boolean rollback(Throwable error) {
		list.clear();
		return false;
	}

	public List<T> getList() {
		return list;
	}

	public int size() {
		return list.size();
	}
}
