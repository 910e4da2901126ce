package kd.isc.iscb.util.script.parser;

import java.util.HashMap;
import java.util.Map;

/** Local variables of one function call (or of the program's top level). */
public final class Scope {
	final Scope parent;
	final Map<String, Object> vars = new HashMap<String, Object>();

	public Scope(Scope parent) {
		this.parent = parent;
	}

	/** The scope in the chain that declares name, or null. */
	public Scope find(String name) {
		for (Scope s = this; s != null; s = s.parent) {
			if (s.vars.containsKey(name)) {
				return s;
			}
		}
		return null;
	}

	public Object get(String name) {
		return vars.get(name);
	}

	public void put(String name, Object value) {
		vars.put(name, value);
	}
}
