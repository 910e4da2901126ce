/*
 * Scalar type named "long"; each non-null, non-blank value is converted by D.l.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class LongType extends AbstractSimpleDataType {

	public LongType() {
		super("long");
	}

	@Override
	protected Object convert(Object value) {
		return D.l(value);
	}
}
