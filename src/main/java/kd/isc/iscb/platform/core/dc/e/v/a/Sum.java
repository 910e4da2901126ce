/*
 * Aggregation that adds the D.n result of every array element into a BigDecimal that starts at
 * zero, so an empty array sums to 0.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.math.BigDecimal;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;

public class Sum implements Aggregation {

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		BigDecimal total = BigDecimal.ZERO;
		for (Object v : (Object[])value) {
			total = total.add(D.n(v));
		}
		return total;
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

}
