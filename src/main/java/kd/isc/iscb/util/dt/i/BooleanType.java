/*
 * Scalar type named "boolean"; each non-null, non-blank value is converted by D.x.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class BooleanType extends AbstractSimpleDataType {

	public BooleanType() {
		super("boolean");
	}

	@Override
	protected Object convert(Object value) {
		return D.x(value);
	}
}
