/*
 * Scalar type named "decimal"; each non-null, non-blank value is converted by D.n.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class DecimalType extends AbstractSimpleDataType {

	public DecimalType() {
		super("decimal");
	}

	@Override
	protected Object convert(Object value) {
		return D.n(value);
	}
}
