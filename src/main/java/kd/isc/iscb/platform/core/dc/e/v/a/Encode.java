/*
 * Aggregation that passes the value's D.s text to Encrypters.encode and returns the result,
 * declaring the AFTER_VALUE_CONVERT stage.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.dt.D;

public class Encode implements Aggregation {
	@Override
	public Object calc(Object value, Map<String, Object> src) {
		return Encrypters.encode(D.s(value));
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

}
