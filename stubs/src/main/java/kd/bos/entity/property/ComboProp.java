// Stand-in for the host platform's API (kd.bos): a field whose value is one of fixed items.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
	private final List<ValueMapItem> items;

	public ComboProp(String name, String column, List<ValueMapItem> items) {
		super(name, column, String.class, "varchar(100)");
		this.items = items;
	}

	public List<ValueMapItem> getComboItems() {
		return items;
	}

	/** The title of the item stored as {@code value}. */
	public String getItemByName(String value) {
		for (ValueMapItem i : items) {
			if (i.getValue().equals(value)) {
				return i.getName().toString();
			}
		}
		return value;
	}
}
