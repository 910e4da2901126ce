package kd.isc.iscb.util.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;

/** An index of a table, built from a map {name, unique, columns} as GetIndexInfo reads it. */
public class Index {

	private final String name;
	private final boolean unique;
	private final List<String> columns = new ArrayList<String>();

	public Index(Map<String, Object> data) {
		name = D.s(data.get("name"));
		unique = D.x(data.get("unique"));
		Object cols = data.get("columns");
		if (cols instanceof List)
			for (Object c : (List<?>) cols)
				columns.add(D.s(c));
	}

	@Override
	public String toString() {
		return (unique ? "UNIQUE " : "") + name + columns;
	}
}
