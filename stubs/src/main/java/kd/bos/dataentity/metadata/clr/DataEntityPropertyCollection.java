// Stand-in for the host platform's API (kd.bos): the properties of a type, in order, found by name (case-insensitive).
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection extends ArrayList<IDataEntityProperty> {
	private static final long serialVersionUID = 1L;
	private final Map<String, IDataEntityProperty> byName = new HashMap<>();

	@Override
	public boolean add(IDataEntityProperty p) {
		byName.put(p.getName().toLowerCase(), p);
		return super.add(p);
	}

	public IDataEntityProperty get(String name) {
		return name == null ? null : byName.get(name.toLowerCase());
	}

	public boolean containsKey(String name) {
		return get(name) != null;
	}
}
