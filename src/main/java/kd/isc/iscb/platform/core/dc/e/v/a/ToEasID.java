/*
 * Aggregation that turns each value into an ID through ExprEvaluator.newBOSID, paired with a type
 * code read once from the aggregation text.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.util.dt.i.Hex;

public class ToEasID implements Aggregation {

	private byte[] bostype;

	public ToEasID(String aggr, String property) {
		int beginIndex = aggr.indexOf('(');
		int endIndex = aggr.lastIndexOf(')');
		// Takes the text between the first '(' and the last ')' and hex-decodes it, and every calc
		// call reuses these bytes.
		bostype = Hex.decode(aggr.substring(beginIndex + 1, endIndex));
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object calc(Object value, Map<String, Object> src) {
		return ExprEvaluator.newBOSID(value, bostype);
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

}
