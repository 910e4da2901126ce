/*
 * Serves a single record through the reader interface; one init method must run before read, and
 * the one taking a parameter passes the record through DataCopyInput's filter reader.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Collections;
import java.util.Map;

import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 重做一条日志数据读取
 */
public class ExecutionLogReader implements ObjectReader<Map<String, Object>> {
	private ObjectReader<Map<String, Object>> reader;
		
	public void init(DataCopyParam param, Map<String, Object> data) {			 
		reader = DataCopyInput.createFilterReader(new ListAsReader(Collections.singletonList(data)), param);
	}

	public void init(Map<String, Object> data) {		 
		reader = new ListAsReader(Collections.singletonList(data));
	}

	@Override
	public int getTotalCount() {
		// Reports 1 even when the filter drops the record.
		return 1;
	}

	@Override
	public Map<String, Object> read() {
		return reader.read();
	}

	@Override
	public void close() {
	}

}
