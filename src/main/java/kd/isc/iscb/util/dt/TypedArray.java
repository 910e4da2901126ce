package kd.isc.iscb.util.dt;

import java.util.ArrayList;

/**
 * A list whose items were narrowed to one element type (the value of a ListType).
 */
public class TypedArray extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	private final DataType elementType;

	public TypedArray(DataType elementType, int capacity) {
		super(capacity);
		this.elementType = elementType;
	}

	public DataType getElementType() {
		return elementType;
	}
}
