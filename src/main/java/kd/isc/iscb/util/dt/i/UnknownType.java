package kd.isc.iscb.util.dt.i;

/** A value of any type, kept as it is. */
public class UnknownType extends AbstractSimpleDataType {

	public UnknownType() {
		super("unknown");
	}

	@Override
	public Object narrow(Object outerValue) {
		return outerValue;
	}

	@Override
	protected Object convert(Object value) {
		return value;
	}
}
