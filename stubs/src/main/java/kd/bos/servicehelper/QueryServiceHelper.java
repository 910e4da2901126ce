// Stand-in for the host platform's API (kd.bos): queries of selected fields; each row is a flat data entity keyed by the paths as written.
package kd.bos.servicehelper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
		return query(entity, fields, filters, null);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
		return query(entity, fields, filters, orderBy, -1);
	}

	public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
		return toCollection(entity, OrmStore.select(EntityMetadataCache.getDataEntityType(entity), fields, filters, orderBy, 0, top));
	}

	public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
		DynamicObjectCollection c = query(entity, fields, filters, null, 1);
		return c.isEmpty() ? null : c.get(0);
	}

	public static boolean exists(String entity, Object pk) {
		return exists(entity, new QFilter[] { new QFilter("id", "=", pk) });
	}

	public static boolean exists(String entity, QFilter[] filters) {
		return !OrmStore.ids(EntityMetadataCache.getDataEntityType(entity), filters, null, 0, 1).isEmpty();
	}

	public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
		return OrmStore.ids(EntityMetadataCache.getDataEntityType(entity), filters, orderBy, 0, top);
	}

	/** Rows as data entities of a type whose properties are the selected paths. */
	static DynamicObjectCollection toCollection(String entity, List<Map<String, Object>> rows) {
		MainEntityType source = EntityMetadataCache.getDataEntityType(entity);
		DynamicObjectType type = new DynamicObjectType(entity);
		type.setAlias(source.getAlias());
		type.setDisplayName(source.getDisplayName());
		if (!rows.isEmpty()) {
			for (Map.Entry<String, Object> e : rows.get(0).entrySet()) {
				DynamicProperty p = new DynamicProperty(e.getKey(), null, Object.class);
				p.setPrimaryKey(e.getKey().equals("id"));
				type.registerProperty(p);
			}
		}
		DynamicObjectCollection c = new DynamicObjectCollection(type, null);
		for (Map<String, Object> row : rows) {
			DynamicObject o = new DynamicObject(type);
			o.getDataStorage().putAll(row);
			c.add(o);
		}
		return c;
	}
}
