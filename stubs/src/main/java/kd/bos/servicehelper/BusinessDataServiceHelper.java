// Stand-in for the host platform's API (kd.bos): loads data entities (all fields, entries; references on demand), with a field list only
// those fields and the key (a save then writes only them and the fields set since); "FromCache" reads the database too.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
	public static DynamicObject newDynamicObject(String entity) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
	}

	private static MainEntityType type(DynamicObjectType t) {
		return t instanceof MainEntityType ? (MainEntityType) t : EntityMetadataCache.getDataEntityType(t.getName());
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		return OrmStore.load(type(type), Arrays.asList(pks)).toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
		return load(entity, fields, filters, null, -1);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy) {
		return load(entity, fields, filters, orderBy, -1);
	}

	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		return page(entity, fields, filters, orderBy, 0, top);
	}

	/** Page {@code pageIndex} (from 0) of {@code pageSize} entities. */
	public static DynamicObject[] load(String entity, String fields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
		return page(entity, fields, filters, orderBy, pageIndex * pageSize, pageSize);
	}

	private static DynamicObject[] page(String entity, String fields, QFilter[] filters, String orderBy, int start, int limit) {
		MainEntityType t = EntityMetadataCache.getDataEntityType(entity);
		return OrmStore.load(t, OrmStore.ids(t, filters, orderBy, start, limit), fields).toArray(new DynamicObject[0]);
	}

	/** Throws when the entity does not exist. */
	public static DynamicObject loadSingle(Object pk, String entity) {
		return loadSingle(pk, (DynamicObjectType) EntityMetadataCache.getDataEntityType(entity));
	}

	public static DynamicObject loadSingle(Object pk, String entity, String fields) {
		return loadSingle(pk, EntityMetadataCache.getDataEntityType(entity), fields);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type, null);
	}

	private static DynamicObject loadSingle(Object pk, DynamicObjectType type, String fields) {
		List<DynamicObject> l = OrmStore.load(type(type), Arrays.asList(pk), fields);
		if (l.isEmpty()) {
			throw new KDBizException("数据不存在，可能已经被删除: " + type.getName() + " " + pk);
		}
		return l.get(0);
	}

	public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
		DynamicObject[] a = load(entity, fields, filters, null, 1);
		return a.length == 0 ? null : a[0];
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity) {
		return loadSingleFromCache(pk, (DynamicObjectType) EntityMetadataCache.getDataEntityType(entity));
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entity, String fields) {
		// The fields argument is ignored here, and every field is loaded. In the platform, this
		// overload loads only the selected properties.
		return loadSingleFromCache(pk, entity);
	}

	public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
		List<DynamicObject> l = OrmStore.load(type(type), Arrays.asList(pk));
		return l.isEmpty() ? null : l.get(0);
	}

	public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
		return loadSingle(entity, null, filters);
	}

	public static DynamicObject loadSingleFromCache(String entity, String fields, QFilter[] filters) {
		return loadSingle(entity, fields, filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(String entity, QFilter[] filters) {
		return byPk(load(entity, null, filters));
	}

	public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
		return loadFromCache(type.getName(), filters);
	}

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		return byPk(load(pks, type));
	}

	private static Map<Object, DynamicObject> byPk(DynamicObject[] objs) {
		Map<Object, DynamicObject> m = new LinkedHashMap<>();
		for (DynamicObject o : objs) {
			m.put(o.getPkValue(), o);
		}
		return m;
	}
}
