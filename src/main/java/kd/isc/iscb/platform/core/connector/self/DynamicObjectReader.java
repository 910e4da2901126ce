/*
 * Reads the requested fields of one record by id into a map. The fields are split into one query
 * for header fields plus one query per entry property, and the results are merged. Each shard
 * requests "id", and keys that are not properties of the entity are dropped. A shard whose query
 * finds no record adds nothing, so an unknown id gives an empty map.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;

public class DynamicObjectReader {
	public static Map<String, Object> read(String entity, Object id, Map<String, Object> requires) {
		List<Map<String, Object>> requiresSharding = splitRequires(entity, requires);
		Map<String, Object> data = new LinkedHashMap<>(requires.size());
		ORM orm = ORM.create();
		for (Map<String, Object> shard : requiresSharding) {
			// putAll lets a later shard overwrite a key already set by an earlier one.
			mergeSharding(data, entity, id, orm, shard);
		}
		return data;
	}

	private static void mergeSharding(Map<String, Object> data, String entity, Object id, ORM orm, Map<String, Object> shard) {
		String selectProperties = SQLUtil.toPlainRequires(entity, null, shard);
		DynamicObject object = orm.queryOne(entity, selectProperties, new QFilter[] { new QFilter("id", "=", id) });
		if (object != null) {
			Map<String, Object> map = DynamicObjectUtil.object2Map(object, shard);
			data.putAll(map);
		}
	}

	private static List<Map<String, Object>> splitRequires(String entity, Map<String, Object> requires) {
		List<Map<String, Object>> requiresSharding = new ArrayList<Map<String, Object>>(4);

		Map<String, Object> header = new LinkedHashMap<String, Object>(requires.size());
		header.put("id", 1);
		requiresSharding.add(header);

		MainEntityType meta = EntityMetadataCache.getDataEntityType(entity);
		for (Map.Entry<String, Object> e : requires.entrySet()) {
			String key = e.getKey();
			DynamicProperty property = meta.getProperty(key);
			if (property == null) {
				continue;
			}
			// Each entry property gets its own shard with only id and that entry's requirement.
			// E.g. requires {billno, entryA, entryB} gives three queries: {id, billno}, {id,
			// entryA} and {id, entryB}.
			if (property instanceof EntryProp) {
				// 分录独立
				Map<String, Object> items = new LinkedHashMap<String, Object>(2);
				items.put("id", 1);
				items.put(key, e.getValue());
				requiresSharding.add(items);
			} else {
				header.put(key, e.getValue());
			}

		}
		return requiresSharding;
	}

}
