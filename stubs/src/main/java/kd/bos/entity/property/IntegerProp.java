// Stand-in for the host platform's API (kd.bos): a field holding Integer values.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
	public IntegerProp(String name, String column, String columnType) {
		super(name, column, Integer.class, columnType);
	}

	protected IntegerProp(String name, String column, Class<?> type, String columnType) {
		super(name, column, type, columnType);
	}
}
