/*
 * Converts values into a TypedArray whose items each went through the element type's narrow. It
 * turns such lists back into plain lists of items prepared by the element's forSave or forJson. A
 * TypedArray holding the same element type instance is returned unchanged.
 */
package kd.isc.iscb.util.dt;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of values of one element type. narrow accepts a collection, an array or a single value.
 */
public class ListType implements CollectionDataType {

	private final DataType elementType;

	public ListType(DataType elementType) {
		this.elementType = elementType;
	}

	@Override
	public Object narrow(Object outerValue) {
		if (outerValue == null) {
			return null;
		}
		// Compared by identity, so a TypedArray of another element type is rebuilt item by item in
		// the Collection branch.
		if (outerValue instanceof TypedArray && ((TypedArray) outerValue).getElementType() == elementType) {
			return outerValue;
		}
		TypedArray list;
		if (outerValue instanceof Collection) {
			Collection<?> c = (Collection<?>) outerValue;
			list = new TypedArray(elementType, c.size());
			for (Object o : c) {
				list.add(elementType.narrow(o));
			}
		} else if (outerValue.getClass().isArray()) {
			// Reflection also reads primitive arrays: an int[] {1, 2} gives two narrowed items.
			int n = Array.getLength(outerValue);
			list = new TypedArray(elementType, n);
			for (int i = 0; i < n; i++) {
				list.add(elementType.narrow(Array.get(outerValue, i)));
			}
		} else {
			// Any other value, a string included, becomes a one-item list.
			list = new TypedArray(elementType, 1);
			list.add(elementType.narrow(outerValue));
		}
		return list;
	}

	@Override
	public Object forSave(Object innerValue) {
		return map(innerValue, true);
	}

	@Override
	public Object forJson(Object innerValue) {
		return map(innerValue, false);
	}

	private Object map(Object innerValue, boolean save) {
		// Non-collections pass through unchanged; the result is a plain ArrayList, not a
		// TypedArray.
		if (!(innerValue instanceof Collection)) {
			return innerValue;
		}
		Collection<?> c = (Collection<?>) innerValue;
		List<Object> list = new ArrayList<Object>(c.size());
		for (Object o : c) {
			list.add(save ? elementType.forSave(o) : elementType.forJson(o));
		}
		return list;
	}

	@Override
	public String toString() {
		return elementType + "[]";
	}
}
