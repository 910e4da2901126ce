package kd.isc.iscb.util.script.core;

import java.util.HashMap;
import java.util.Map;

/** A named set of functions, called as Tool.fn(args...). */
public abstract class AbstractToolKit implements Identifier {
	private final Map<String, NativeFunction> functions = new HashMap<String, NativeFunction>();

	protected void register(NativeFunction fn) {
		functions.put(fn.name(), fn);
	}

	/** True if this toolkit's functions also act as methods of the given value. */
	public abstract boolean isFor(Object target);

	public NativeFunction get(String name) {
		return functions.get(name);
	}

	public String name() {
		String n = getClass().getSimpleName();
		return n.endsWith("ToolKit") ? n.substring(0, n.length() - 7) : n;
	}

	public String toString() {
		return name();
	}
}
