/*
 * Reads and writes a basedata reference property of a DynamicObject and describes it in schemas. A
 * write accepts a loaded object, a raw id or a map of lookup fields. Ids are converted to the type
 * of the reference id property and checked for existence before loading from cache. A read returns
 * the referenced object's primary key, or a nested map when requires names sub-fields;
 * setRequiresMap turns such sub-field maps into database requirements filtered by the referenced
 * entity's type.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 基础资料属性读写: 值可以是基础资料对象, ID, 或按 id / 其他字段 / $default 查找的 Map.
 */
public class BasedataPropSetter implements Setter {

	private final BasedataProp prop;
	private final String entity;

	public BasedataPropSetter(BasedataProp prop, String refEntity) {
		this.prop = prop;
		// An explicit refEntity overrides the property's base entity, and construction fails when
		// neither yields one.
		this.entity = refEntity == null ? prop.getBaseEntityId() : refEntity;
		if (this.entity == null) {
			throw new IscBizException("获取字段 " + prop.getName() + "所关联的实体失败，请检查字段是否合法。");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// null clears the reference, and a DynamicObject is stored without any lookup.
		if (value == null || value instanceof DynamicObject) {
			object.set(property, value);
		} else if (value instanceof Map) {
			// The map is copied because loadFromMap removes keys from it.
			object.set(property, loadFromMap(new HashMap<String, Object>((Map<String, Object>) value)));
		} else {
			Object id = formatId(value);
			// An empty id clears the reference instead of going through the existence check.
			object.set(property, isEmptyId(id) ? null : load(id));
		}
	}

	private boolean isEmptyId(Object id) {
		// Empty means null, the Long 0 or the empty string; other values such as a string "0" are
		// not empty.
		return id == null || id instanceof Long && (Long) id == 0L || "".equals(id);
	}

	private Object formatId(Object id) {
		if (id == null) {
			return null;
		}
		// The id goes through D.l when the reference id property is a LongProp, otherwise through
		// D.s, so comparisons and lookups use the matching type.
		return prop.getRefIdProp() instanceof LongProp ? (Object) D.l(id) : D.s(id);
	}

	private DynamicObject load(Object id) {
		// A missing id throws, with the entity and the id in the message.
		if (!QueryServiceHelper.exists(entity, id)) {
			throw new IscBizException("实体" + entity + "中不存在id=" + id + "的记录!");
		}
		return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
	}

	private DynamicObject loadFromMap(Map<String, Object> map) {
		Object id = formatId(map.remove("id"));
		Object defaultId = formatId(map.remove("$default"));
		// Lookup order: the explicit id if it exists, then the remaining fields as ANDed equality
		// filters, then $default; e.g. {id: 9 (missing), number: "A01"} falls through to a lookup
		// by number.
		if (!isEmptyId(id) && QueryServiceHelper.exists(entity, id)) {
			return BusinessDataServiceHelper.loadSingleFromCache(id, entity);
		}
		// Null or empty field values are dropped so they add no conditions.
		map.values().removeIf(v -> v == null || "".equals(v));
		if (!map.isEmpty()) {
			QFilter[] filters = new QFilter[map.size()];
			int i = 0;
			for (Map.Entry<String, Object> e : map.entrySet()) {
				filters[i++] = new QFilter(e.getKey(), "=", e.getValue());
			}
			Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entity, filters);
			// More than one match throws as ambiguous, while zero matches go on to the $default
			// check.
			if (objects.size() > 1) {
				throw new IscBizException("根据条件" + map + "在实体" + entity + "中查到" + objects.size() + "条记录。");
			}
			if (objects.size() == 1) {
				return objects.values().iterator().next();
			}
		}
		if (!isEmptyId(defaultId) && QueryServiceHelper.exists(entity, defaultId)) {
			return BusinessDataServiceHelper.loadSingleFromCache(defaultId, entity);
		}
		// A map with no usable id, fields or default clears the reference; any other miss throws
		// with the conditions used.
		if (isEmptyId(id) && map.isEmpty() && isEmptyId(defaultId)) {
			return null;
		}
		throw new IscBizException("根据条件" + map + (isEmptyId(id) ? "" : "(id=" + id + ")") + "在实体" + entity
				+ "中查询不到记录。");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		// With no sub-field map in requires only the primary key is written; with one, object2Map
		// writes the listed fields of the referenced object.
		Object val = obj.get(property);
		if (val instanceof DynamicObject) {
			DynamicObject ref = (DynamicObject) val;
			Object fields = requires == null ? null : requires.get(property);
			map.put(property, fields instanceof Map ? DynamicObjectUtil.object2Map(ref, (Map<String, Object>) fields)
					: ref.getPkValue());
		} else {
			// Non-object values, including null, are copied as they are.
			map.put(property, val);
		}
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put(SchemaConstant.DATA_TYPE, "REF");
		map.put(SchemaConstant.DATA_SCHEMA, entity);
		// Nullable is the inverse of the property's must-input flag.
		map.put(SchemaConstant.IS_NULLABLE, !prop.isMustInput());
		map.put(SchemaConstant.LABEL, prop.getDisplayName() != null ? prop.getDisplayName().toString() : "");
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		Object value = requires.get(property);
		// A nested map names fields of the referenced entity and is filtered against its metadata,
		// any other non-null value is passed through, and null adds nothing.
		if (value instanceof Map) {
			recursiveSetValue(property, dbRequires, EntityMetadataCache.getDataEntityType(entity),
					(Map<String, Object>) value);
		} else if (value != null) {
			dbRequires.put(property, value);
		}
	}

	/**
	 * 将引用实体 (基础资料或分录) 的取数字段按该实体的属性过滤后, 作为 prefix 的子项放入 dbRequires
	 */
	public static void recursiveSetValue(String prefix, Map<String, Object> dbRequires, IDataEntityType type,
			Map<String, Object> requires) {
		// The child map replaces any earlier entry under the same prefix in dbRequires.
		Map<String, Object> child = new HashMap<String, Object>(requires.size());
		SQLUtil.filterRequires(type, child, requires);
		dbRequires.put(prefix, child);
	}
}
