/*
 * Wraps another ObjectReader and, instead of dropping records that fail the filter, marks them
 * with IGNORE_TAG so later code can skip them through isIgnored. read returns null at the end of
 * the source, turns DataRow results into plain maps, and throws for any non-map value; the count
 * and close calls go straight to the wrapped reader.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.Map;

import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

public class MarkedReader implements ObjectReader {
	private ObjectReader reader;
	private Filter filter;
	public static final String IGNORE_TAG = "#_IGNORE_TAG";

	public MarkedReader(ObjectReader reader, Filter filter) {
		this.reader = reader;
		this.filter = filter;
	}

	public int getTotalCount() {
		return reader.getTotalCount();
	}

	public Map<String, Object> read() {
		Object obj = reader.read();
		if (obj == null) {
			return null;
		}
		if (obj instanceof Map) {
			// DataRow values are converted with toMap before filtering, so the tag is put into the
			// converted map that is returned.
			if (obj instanceof DataRow) {
				obj = ((DataRow) obj).toMap();
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> data = (Map<String, Object>) obj;
			if (!filter.matches(data)) {
				data.put(IGNORE_TAG, Boolean.TRUE);
			}
			return data;
		}
		throw new IscBizException("源端获取到的数据不是map类型,而是" + obj.getClass() + "类型,对应值为：" + obj);
	}

	public void close() {
		reader.close();
	}

	/**
	 * Reads back the tag that read puts on records the filter rejected.
	 */
	public static boolean isIgnored(Map<String, Object> data) {
		return D.x(data.get(IGNORE_TAG));
	}
}
