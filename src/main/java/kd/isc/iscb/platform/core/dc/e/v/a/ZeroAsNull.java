/*
 * Aggregation, run after value conversion, that lets a target value left null stay null when its
 * source property is zero, and fails otherwise. An array value is matched element by element
 * against an entry list in the source, recursing on the rest of the path, and a scalar is checked
 * against its own source value.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Aggregation;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 当特定值为整型数值0时可以转换为Null。
 */
public class ZeroAsNull implements Aggregation {

	/**
	 * Source property path; for array values its first segment names an entry list in the source
	 * map.
	 */
	private String property;

	public ZeroAsNull(String property) {
		this.property = property;
	}

	@Override
	public Object calc(Object value, Map<String, Object> src) {
		return innerCalc(property, value, src);
	}

	@SuppressWarnings("unchecked")
	private Object innerCalc(String property, Object value, Map<String, Object> src) {
		if (value instanceof Object[]) {
			Object[] values = (Object[]) value;
			// Splits at the first dot only: "a.b.c" gives list "a" and remaining path "b.c" for
			// the recursion.
			int index = property.indexOf('.');
			if (index < 0) {
				throw new IllegalArgumentException("属性" + property + "层级不对，应含.标识符");
			}
			Object srcList = src.get(property.substring(0, index));
			if (srcList == null) {
				return null;
			}
			if (!(srcList instanceof List)) {
				throw new IllegalArgumentException("源单属性" + property + "不是分录列表");
			}
			for (int i = 0; i < values.length; i++) {
				// Element i is paired with the i-th map of the source list, so the list needs at
				// least as many entries as values or get(i) throws.
				values[i] = innerCalc(property.substring(index + 1), values[i], (Map<String, Object>) ((List<?>) srcList).get(i));
			}
			return value;
		} else if (value instanceof Map<?, ?>) {
			throw new UnsupportedOperationException("不支持Map类型的zero_as_null运算");
		} else {
			return parseZeroAsNull(value, src.get(property));
		}

	}

	private Object parseZeroAsNull(Object value, Object srcValue) {
		if (value != null) {
			return value;
		} else if (srcValue != null && String.valueOf(0).equals(srcValue.toString())) {
			return null;
		} else {
			throw new IscBizException(
					"源对象属性" + property + "未能成功转换为目标值，其属性值为" + srcValue + "而不是0，zero_as_null运算无法转为null.");
		}
	}

	@Override
	public RunAt runAt() {
		return RunAt.AFTER_VALUE_CONVERT;
	}

}
