// Stand-in for the host platform's API (kd.bos): a field holding String values.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
	public TextProp(String name, String column, String columnType) {
		super(name, column, String.class, columnType);
	}

	protected TextProp(String name, String column, Class<?> type, String columnType) {
		super(name, column, type, columnType);
	}
}
