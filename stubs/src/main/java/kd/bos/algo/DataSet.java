// Stand-in for the host platform's API (kd.bos): the rows of a query, read one after the other.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {
	private final Iterator<Map<String, Object>> rows;

	public DataSet(List<Map<String, Object>> rows) {
		this.rows = rows.iterator();
	}

	@Override
	public boolean hasNext() {
		return rows.hasNext();
	}

	@Override
	public Row next() {
		return new Row(rows.next());
	}

	@Override
	public Iterator<Row> iterator() {
		return this;
	}

	@Override
	public void close() {
		// the rows are in memory
	}
}
