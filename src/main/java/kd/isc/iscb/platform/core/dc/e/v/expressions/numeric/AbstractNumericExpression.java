/*
 * Base for expressions of the form name(field,constant). eval parses the argument list, reads that
 * field from the record, and both the value and the constant become BigDecimals. Subclasses supply
 * the arithmetic through handleCalc.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions.numeric;

import java.math.BigDecimal;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.D;

/**
 * 提供数值处理的表达式
 *
 */
public abstract class AbstractNumericExpression implements Expression {

	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		int i = expr.indexOf('(');
		int j = expr.indexOf(')');

		// Takes the text between the first '(' and the first ')', e.g. x( qty , 5 ) gives field
		// "qty" and constant 5.
		String subStr = expr.substring(i + 1, j);
		String[] parts = subStr.trim().split(",");
		if (parts.length != 2) {
			throw new IllegalArgumentException("表达式“" + expr + "”不符合要求。");
		}
		String field = parts[0].trim();
		Object obj = data.get(field);
		// A missing or null field value gives null rather than being treated as zero.
		if (obj == null) {
			return null;
		}
		// The value goes through its string form from D.s, so text that is not numeric throws
		// NumberFormatException.
		BigDecimal value = new BigDecimal(D.s(obj));
		BigDecimal refVal = new BigDecimal(parts[1].trim());

		return handleCalc(value, refVal);
	}

	protected abstract Object handleCalc(BigDecimal value, BigDecimal refVal);
}
