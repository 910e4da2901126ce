/*
 * Divides the field value by the constant, exactly when possible and otherwise rounded.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions.numeric;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * 对数值型字段做除法
 *
 */
public class Div extends AbstractNumericExpression {

	@Override
	protected Object handleCalc(BigDecimal value, BigDecimal refVal) {
		// An exact quotient is kept as is. A non-terminating one such as 1/3 throws, and the retry
		// rounds it to 34 significant digits. A zero divisor throws in both attempts.
		try {
			return value.divide(refVal);
		} catch (ArithmeticException e) {
			return value.divide(refVal, MathContext.DECIMAL128);
		}
	}
}
