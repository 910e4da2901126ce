// Stand-in for the host platform's API (kd.bos): a field holding BigDecimal values.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
	public DecimalProp(String name, String column, String columnType) {
		super(name, column, java.math.BigDecimal.class, columnType);
	}

	protected DecimalProp(String name, String column, Class<?> type, String columnType) {
		super(name, column, type, columnType);
	}
}
