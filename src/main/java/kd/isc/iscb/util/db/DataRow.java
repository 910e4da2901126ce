package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One row read by {@link DbUtil}: a map from lower-case column labels to values, whose values can also be read
 * by column index.
 */
public class DataRow extends LinkedHashMap<String, Object> {

	private static final long serialVersionUID = 1L;

	private final Object[] values;

	DataRow(String[] labels, Object[] values) {
		super(labels.length * 2);
		this.values = values;
		for (int i = 0; i < labels.length; i++)
			super.put(labels[i], values[i]);
	}

	@Override
	public Object get(Object column) {
		Object v = super.get(column);
		if (v == null && column instanceof String)
			v = super.get(((String) column).toLowerCase(Locale.ENGLISH));
		return v;
	}

	public Object getValue(String column) {
		return get(column);
	}

	/** @param index 0-based column index */
	public Object getValue(int index) {
		return values[index];
	}

	public Map<String, Object> toMap() {
		return new LinkedHashMap<String, Object>(this);
	}
}
