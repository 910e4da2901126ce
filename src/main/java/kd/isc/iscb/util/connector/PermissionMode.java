package kd.isc.iscb.util.connector;

/** How a remote proxy checks the permissions of the integration objects: all allowed, or as pushed. */
public enum PermissionMode {
	ALL, CONTROLLED;

	/** the mode of that name (any case), or null */
	public static PermissionMode getType(String name) {
		for (PermissionMode m : values())
			if (m.name().equalsIgnoreCase(name))
				return m;
		return null;
	}
}
