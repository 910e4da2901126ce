/*
 * Describes one value transformation step: calc maps a value, optionally using the source row map,
 * and runAt says when the step runs relative to value conversion.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;

public interface Aggregation {

	public static enum RunAt {

		BEFORE_VALUE_CONVERT(1), AFTER_VALUE_CONVERT(2), WITHOUT_VALUE_CONVER(3);

		private int value;

		private RunAt(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}

		public static RunAt valueOf(int value) {
			switch (value) {
			case 1:
				return BEFORE_VALUE_CONVERT;
			case 2:
				return AFTER_VALUE_CONVERT;
			case 3:
				return WITHOUT_VALUE_CONVER;
			default:
				throw new IllegalArgumentException(String.valueOf(value));
			}
		}
	}

	Object calc(Object value, Map<String, Object> src);

	/**
	 * Returning false lets callers skip calc entirely when the value is null.
	 */
	default boolean acceptNull() {
		return false;
	}

	RunAt runAt();

}
