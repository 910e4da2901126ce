// Stand-in for the host platform's API (kd.bos): a field holding Boolean values.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
	public BooleanProp(String name, String column, String columnType) {
		super(name, column, Boolean.class, columnType);
	}

	protected BooleanProp(String name, String column, Class<?> type, String columnType) {
		super(name, column, type, columnType);
	}
}
