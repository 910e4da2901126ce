// Stand-in for the host platform's API (kd.bos): a selected bill (and optionally one entry row of it).
package kd.bos.entity.datamodel;

public class ListSelectedRow {
	private final Object primaryKeyValue;
	private String entryEntityKey;
	private Object entryPrimaryKeyValue;

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() { return primaryKeyValue; }
	public void setEntryEntityKey(String key) { this.entryEntityKey = key; }
	public void setEntryPrimaryKeyValue(Object value) { this.entryPrimaryKeyValue = value; }
}
