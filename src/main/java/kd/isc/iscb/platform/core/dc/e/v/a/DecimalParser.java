/*
 * Number conversion that keeps BigDecimal values unchanged and builds other numbers from their
 * toString text, so the double 0.1 becomes exactly 0.1.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.math.BigDecimal;

public class DecimalParser extends AbstractNumberParser {

	@Override
	protected Number cast(Number n) {
		if (n instanceof BigDecimal) {
			return n;
		} else {
			return new BigDecimal(n.toString());
		}
	}

}
