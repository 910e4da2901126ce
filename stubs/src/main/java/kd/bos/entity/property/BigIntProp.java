// Stand-in for the host platform's API (kd.bos): a field holding Long values.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
	public BigIntProp(String name, String column, String columnType) {
		super(name, column, Long.class, columnType);
	}

	protected BigIntProp(String name, String column, Class<?> type, String columnType) {
		super(name, column, type, columnType);
	}
}
