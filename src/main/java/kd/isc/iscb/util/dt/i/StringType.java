/*
 * Scalar type named "string". Its narrow override skips the base null and blank check and hands
 * every value to D.s.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class StringType extends AbstractSimpleDataType {

	public StringType() {
		super("string");
	}

	@Override
	public Object narrow(Object outerValue) {
		return D.s(outerValue);
	}

	@Override
	protected Object convert(Object value) {
		return D.s(value);
	}
}
