package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.DataType;

/**
 * Base of the scalar types: null (and a blank string for non-string types) narrows to null.
 */
public abstract class AbstractSimpleDataType implements DataType {

	private final String name;

	protected AbstractSimpleDataType(String name) {
		this.name = name;
	}

	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null || (outerValue instanceof String && ((String) outerValue).trim().isEmpty())) {
			return null;
		}
		return convert(outerValue);
	}

	/** Converts a value that is not null nor blank. */
	protected abstract Object convert(Object value);

	@Override
	public Object forSave(Object innerValue) {
		return narrow(innerValue);
	}

	@Override
	public Object forJson(Object innerValue) {
		return narrow(innerValue);
	}

	@Override
	public String toString() {
		return name;
	}
}
