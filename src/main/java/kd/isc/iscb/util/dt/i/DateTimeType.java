/*
 * Scalar type named "datetime". Values are converted by D.t. JSON output is the narrowed value
 * passed through D.s, so a blank string reaches D.s as null.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class DateTimeType extends AbstractSimpleDataType {

	public DateTimeType() {
		super("datetime");
	}

	@Override
	protected Object convert(Object value) {
		return D.t(value);
	}

	@Override
	public Object forJson(Object innerValue) {
		return D.s(narrow(innerValue));
	}
}
