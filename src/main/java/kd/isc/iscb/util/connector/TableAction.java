package kd.isc.iscb.util.connector;

/** Actions on a table row; the names (with the leading underscore) are what configurations store. */
public enum TableAction {
	_INSERT, _UPDATE, _DELETE, _SAVE;

	/** the action of that name, or null */
	public static TableAction find(String name) {
		// Exact, case-sensitive match, including the underscore. A null name gives null.
		for (TableAction a : values())
			if (a.name().equals(name))
				return a;
		return null;
	}
}
