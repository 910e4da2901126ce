/*
 * Aggregation that maps each value to an ID through ExprEvaluator.newIerpID at the
 * AFTER_VALUE_CONVERT stage, and does not consult the source map.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;

public class ToLongID implements Aggregation {


	@SuppressWarnings("unchecked")
	@Override
	public Object calc(Object value, Map<String, Object> src) {
		return ExprEvaluator.newIerpID(value);
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

}
