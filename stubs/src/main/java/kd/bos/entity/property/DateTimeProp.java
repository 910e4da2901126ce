// Stand-in for the host platform's API (kd.bos): a field holding Date values.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
	public DateTimeProp(String name, String column, String columnType) {
		super(name, column, java.util.Date.class, columnType);
	}

	protected DateTimeProp(String name, String column, Class<?> type, String columnType) {
		super(name, column, type, columnType);
	}
}
