// Stand-in for the host platform's API (kd.bos): the primary key field (id: column fid, fentryid or fpkid; long or string).
package kd.bos.entity.property;

public class PKFieldProp extends FieldProp {
	public PKFieldProp(String name, String column, Class<?> type) {
		super(name, column, type, type == String.class ? "varchar(64)" : "bigint");
		setPrimaryKey(true);
	}
}
