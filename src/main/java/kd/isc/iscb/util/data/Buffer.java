package kd.isc.iscb.util.data;

import java.util.ArrayDeque;
import java.util.Iterator;

/**
 * Keeps the last capacity items added; iteration goes from the oldest to the newest.
 */
public class Buffer<T> implements Iterable<T> {

	private final int capacity;
	private final ArrayDeque<T> items;

	public Buffer(int capacity) {
		this.capacity = capacity;
		this.items = new ArrayDeque<T>(capacity);
	}

	public void add(T item) {
		if (items.size() >= capacity) {
			items.pollFirst();
		}
		items.addLast(item);
	}

	/** The newest item, or null when empty. */
	public T last() {
		return items.peekLast();
	}

	public void clear() {
		items.clear();
	}

	@Override
	public Iterator<T> iterator() {
		return items.iterator();
	}
}
