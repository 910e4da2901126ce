/*
 * Scalar type named "integer"; each non-null, non-blank value is converted by D.i.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class IntegerType extends AbstractSimpleDataType {

	public IntegerType() {
		super("integer");
	}

	@Override
	protected Object convert(Object value) {
		return D.i(value);
	}
}
