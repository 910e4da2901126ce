// Stand-in for the host platform's API (kd.bos): the parameter types of open APIs with their type names and example values.
package kd.bos.openapi.common.constant;

import java.math.BigDecimal;

public enum DataType {
	STRING("String", "-"), INTEGER("Integer", 0), LONG("Long", 0L), DECIMAL("BigDecimal", BigDecimal.ZERO), BOOLEAN("Boolean", false),
	DATE("Date", "2000-01-01"), DATE_TIME("Date", "2000-01-01 00:00:00"), STRUCT("Object", "-"), ANY("Any", "-");

	private final String type;
	private final Object defaultValue;

	DataType(String type, Object defaultValue) {
		this.type = type;
		this.defaultValue = defaultValue;
	}

	public String type() {
		return type;
	}

	public Object defaultValue() {
		return defaultValue;
	}
}
