package kd.isc.iscb.util.data;

import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * A priority queue of Comparable items: top() is the least item, pop() removes it. Iteration has no order.
 */
public class Heap<T> implements Iterable<T> {

	private final PriorityQueue<T> queue = new PriorityQueue<T>();

	public void push(T item) {
		queue.add(item);
	}

	public T top() {
		return queue.peek();
	}

	public T pop() {
		return queue.poll();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public int size() {
		return queue.size();
	}

	@Override
	public Iterator<T> iterator() {
		return queue.iterator();
	}
}
