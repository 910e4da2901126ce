/*
 * Named, titled resource of a category, usable as a script system variable through name().
 * getDynamicObject loads the backing record through a per-thread cache keyed by entity type and
 * id, which lives until dispose clears it on that thread.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.DynamicObjectCacheProxy;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.core.SysVariable;

public abstract class Resource implements SysVariable {

	private ResourceCategory category;
	private long id;
	private String _name;
	private String title;

	protected Resource(ResourceCategory category, long id, String name, String title) {
		this.category = category;
		this.id = id;
		this._name = name;
		this.title = title;
	}

	@Override
	public final String name() {
		return _name;
	}

	public final String getTitle() {
		return title;
	}

	public final long getId() {
		return id;
	}

	public final ResourceCategory getCategory() {
		return category;
	}

	public final DynamicObject getDynamicObject() {
		return getDynamicObject(category.getEntityType(), id);
	}

	@Override
	public final String toString() {
		// E.g. title "Order", name "ent_A", id 5, category ENTITY gives "Order(ent_A:5)@entity".
		return title + "(" + _name + ":" + id + ")@" + category.name().toLowerCase();
	}

	/**
	 * The map is created lazily on the first call on each thread, so threads never share cached
	 * objects.
	 */
	protected static DynamicObject getDynamicObject(String entity, Long id) {
		Map<Pair<String, Long>, DynamicObject> map = objects.get();
		if (map == null) {
			map = new HashMap<Pair<String, Long>, DynamicObject>();
			objects.set(map);
		}
		Pair<String, Long> key = new Pair<String, Long>(entity, id);
		DynamicObject obj = map.get(key);
		// A null result is stored, but it counts as a miss, so the next call for that key fetches
		// again.
		if (obj == null) {
			obj = DynamicObjectCacheProxy.getById(id, entity);
			map.put(key, obj);
		}
		return obj;
	}

	/**
	 * Drops this thread's whole cache; later calls fetch fresh objects.
	 */
	protected static void dispose() {
		objects.remove();
	}

	private final static ThreadLocal<Map<Pair<String, Long>, DynamicObject>> objects = new ThreadLocal<Map<Pair<String, Long>, DynamicObject>>();

}
