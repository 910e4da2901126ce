package kd.isc.iscb.platform.core.dc.e.v.expressions.numeric;

import java.math.BigDecimal;

/**
 * 对数值型字段做除法
 *
 */
public class Div extends AbstractNumericExpression {

	@Override
	protected Object handleCalc(BigDecimal value, BigDecimal refVal) {
		return value.divide(refVal);
	}
}
