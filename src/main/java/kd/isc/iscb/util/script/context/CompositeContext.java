package kd.isc.iscb.util.script.context;

/** Looks names up in the given contexts in order; writes go to the first that holds or accepts them. */
public class CompositeContext implements Context {
	private final Context[] items;

	public CompositeContext(Context... items) {
		this.items = items;
	}

	public Object get(String name) {
		for (Context c : items) {
			if (c.contains(name)) {
				return c.get(name);
			}
		}
		return null;
	}

	public boolean set(String name, Object value) {
		for (Context c : items) {
			if (c.contains(name)) {
				return c.set(name, value);
			}
		}
		for (Context c : items) {
			if (c.set(name, value)) {
				return true;
			}
		}
		return false;
	}

	public boolean contains(String name) {
		for (Context c : items) {
			if (c.contains(name)) {
				return true;
			}
		}
		return false;
	}
}
