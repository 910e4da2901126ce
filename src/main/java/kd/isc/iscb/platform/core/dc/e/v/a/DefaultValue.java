/*
 * Aggregation that replaces empty values with the result of an expression written inside the
 * outermost parentheses of its spec. The expression is evaluated with null arguments. Arrays are
 * handled element by element in place, and nested arrays are handled by recursion.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;

public class DefaultValue implements Aggregation {
	
	private Evaluator expr;

	public DefaultValue(String aggr) {
		int i = aggr.indexOf('(');
		// Using lastIndexOf lets the expression hold its own parentheses; for example,
		// default(concat(a,b)) yields concat(a,b).
		int j = aggr.lastIndexOf(')');
		this.expr = EvaluatorFactory.get(null, aggr.substring(i + 1, j), null);
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		if (value instanceof Object[]) {
			Object[] values = (Object[])value;
			for (int i = 0; i < values.length; i++) {
				values[i] = calc(values[i], null);
			}
		} else {
			value = cast(value);
		}
		return value;
	}

	private Object cast(Object value) {
		// A map counts as empty when it has no entries or when every one of its values is empty.
		if (value instanceof Map) {
			if (isEmpty((Map<?, ?>)value)) {
				value = expr.eval(null, null, null);
			}
		} else {
			if (isEmpty(value)) {
				value = expr.eval(null, null, null);
			}
		}
		return value;
	}

	private boolean isEmpty(Object value) {
		// Only null, "" and a single space count as empty, so two spaces are kept.
		return value == null
				|| "".equals(value)
				|| " ".equals(value);
	}

	private boolean isEmpty(Map<?, ?> map) {
		if (map.isEmpty()) {
			return true;
		}
		for (Map.Entry<?,?> e : map.entrySet()) {
			if (!isEmpty(e.getValue())) {
				return false;
			}
		}
		return true;
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

	@Override
	public boolean acceptNull() {
		return true;
	}

}
