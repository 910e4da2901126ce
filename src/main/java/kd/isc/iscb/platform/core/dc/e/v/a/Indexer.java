/*
 * Aggregation that picks one array element by a 1-based position written between the spec's first
 * and last characters; for example, "[2]" gives position 2.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Indexer implements Aggregation {

	private int index;
	
	public Indexer(String aggr) {
		this.index = D.i(aggr.substring(1, aggr.length() - 1));
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		Object[] values = (Object[])value;
		// Positive positions count from the start and negative ones from the end. With 3 values,
		// [1] gives the first, [-1] gives the third, and [4] or [-4] give null.
		if (this.index > 0) {
			return this.index <= values.length ? values[this.index - 1] : null;
		} else if (this.index < 0) {
			int index = values.length + this.index;
			return index >= 0 ? values[index] : null;
		} else {
			throw new IscBizException("序号不可设置为0。正确的设置是：第一行设置为[1]，最后一行设置为[-1]，其他依次类推。");
		}
	}

	@Override
	public RunAt runAt() {
		return RunAt.BEFORE_VALUE_CONVERT;
	}

}
