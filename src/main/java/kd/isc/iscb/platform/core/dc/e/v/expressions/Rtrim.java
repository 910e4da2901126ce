/*
 * Expression that removes at most one trailing suffix from a source field's string value. The text
 * names the field, then gives one or more quoted suffixes separated by commas.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.D;

public class Rtrim implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		return rtrim(expr, data);
	}

	private Object rtrim(String expr, Map<String, Object> data) {
		int openIdx = expr.indexOf('(');
		int commaIdx = expr.indexOf(',');
		int closeIdx = expr.indexOf(')');
		
		// Without a comma there is no suffix list, so the expression is rejected.
		if (commaIdx < 0) {
			throw new IllegalArgumentException("表达式“" + expr + "”不符合要求。");
		}

		String[] patterns = expr.substring(commaIdx + 1, closeIdx).trim().split(",");

		String field = expr.substring(openIdx + 1, commaIdx).trim();
		String value = D.s(data.get(field));

		if (value == null) {
			return null;
		}

		// The break stops at the first match: "ABC.00" with '.00','0' gives "ABC", and the '0'
		// suffix is never tried.
		for (int p = 0; p < patterns.length; p++) {
			String quotedSuffix = patterns[p].trim();
			String suffix = quotedSuffix.substring(1, quotedSuffix.length() - 1);
			if (value.endsWith(suffix)) {
				value = value.substring(0, value.length() - suffix.length());
				break;
			}
		}

		return value;
	}

}
