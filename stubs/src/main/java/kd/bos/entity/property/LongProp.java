// Stand-in for the host platform's API (kd.bos): a field holding Long values.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
	public LongProp(String name, String column, String columnType) {
		super(name, column, Long.class, columnType);
	}

	protected LongProp(String name, String column, Class<?> type, String columnType) {
		super(name, column, type, columnType);
	}
}
