/*
 * Subtracts the constant from the field value, e.g. 10 and 3 give 7.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions.numeric;

import java.math.BigDecimal;

/**
 * 对数值型字段递减
 *
 */
public class Dec extends AbstractNumericExpression {

	@Override
	protected Object handleCalc(BigDecimal value, BigDecimal refVal) {
		return value.subtract(refVal);
	}
}
