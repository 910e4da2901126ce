/*
 * Pairs the row count reported by a data query with the reader that yields those rows; invoke uses
 * the count for the log total and to decide whether old data is deleted.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.isc.iscb.util.io.ObjectReader;

/**
 * 
 * desc: 封装从数据源中捞出来的数据
 *
 */

public class DataResp<E> {
	/** 捞取到的数据量 **/
	private long count;
	/** 数据集合 **/
	private ObjectReader<E> reader;

	public DataResp(long count, ObjectReader<E> reader) {
		super();
		this.count = count;
		this.reader = reader;
	}

	public long getCount() {
		return count;
	}

	public ObjectReader<E> getReader() {
		return reader;
	}
}
