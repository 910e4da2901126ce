package kd.isc.iscb.util.db;

/** Read-only column layout of a table, view or result set. */
public interface Schema {

	Column getField(String name);

	Column getField(int index);

	int getFieldCount();

	String getName();

	String getQuotedName();

	String getPrimaryKeyName();
}
