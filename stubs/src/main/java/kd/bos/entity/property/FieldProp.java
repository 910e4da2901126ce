// Stand-in for the host platform's API (kd.bos): a field stored in a column of the entity's table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
	private final String columnType;

	public FieldProp(String name, String column, Class<?> type, String columnType) {
		super(name, column, type);
		this.columnType = columnType;
	}

	/** SQL type of the column (PostgreSQL), used when creating the column. */
	public String getColumnType() {
		return columnType;
	}
}
