/*
 * Reads and writes a multi-select reference field, stored as a collection of rows that each hold
 * one referenced record under fbasedataid. setObjValue turns nulls, collections, lists, arrays,
 * JSON array strings and single values into an array of references. setRefs clears the existing
 * rows and rebuilds them from records resolved either by id through the cache or by per-item
 * lookup maps. setMapValue flattens the rows back into a list of primary keys, while setSchema and
 * setRequiresMap describe the field for schema output and query planning.
 */
package kd.isc.iscb.platform.core.util.setter;

import com.alibaba.fastjson.JSON;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 多选基础数据属性读写
 */
public class MulBasedataPropSetter implements Setter {

	private MulBasedataProp mulBasedataProp;

	public MulBasedataPropSetter(MulBasedataProp mulBasedataProp) {
		this.mulBasedataProp = mulBasedataProp;
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		// A null value sets the property directly instead of going through setRefs.
		if (value == null) {
			object.set(property, null);
		} else if (value instanceof DynamicObjectCollection) {
			object.set(property, value);
		} else if (value instanceof List) {
			setRefs(object, property, ((List<Object>) value).toArray());
		} else if (value instanceof Object[]) {
			setRefs(object, property, (Object[]) value);
		} else if (value instanceof String) {
			String str = D.s(value);
			// Only a string wrapped in brackets is parsed as a JSON array, e.g. "[1,2]" gives two
			// ids, while "1,2" is treated as a single id.
			if (str.startsWith("[") && str.endsWith("]")) {
				setRefs(object, property, JSON.parseArray(str).toArray());
			}
			else {
				setRefs(object, property, new Object[] { str });
			}
		} else {
			setRefs(object, property, new Object[] { value });
		}
	}

	private void setRefs(DynamicObject object, String property, Object[] values) {
		DynamicObjectCollection rows = object.getDynamicObjectCollection(property);
		// Rows are cleared before the emptiness check, so any value that reaches here replaces the
		// previous selection.
		rows.clear();
		if (CollectionUtils.isEmpty(values)) {
			return;
		}

		// 取分录行上的基础资料属性
		BasedataProp bdProp = (BasedataProp) rows.getDynamicObjectType().getProperties().get("fbasedataid");
		BasedataEntityType refType = (BasedataEntityType) bdProp.getComplexType();
		Map<Object, DynamicObject> map;
		// The first element decides the mode: maps go through per-item lookups, and loadFromMap
		// rejects any later element that is not a map.
		if (values[0] instanceof Map) {
			map = loadFromMap(values, bdProp);
		} else {
			Object[] ids = formatIdArray(values, bdProp);
			// Ids are converted to the key type first, so the cache lookup and checkExistedId
			// compare values of the same type.
			map = BusinessDataServiceHelper.loadFromCache(ids, refType);
			checkExistedId(ids, refType, map);
		}

		// Rows follow the map's iteration order, which need not match the input order, and equal
		// keys give only one row.
		for (DynamicObject bdObj : map.values()) {
			DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
			bdProp.setValue(row, bdObj);
			rows.add(row);
		}
	}

	/**
	 * Each non-empty map resolves to exactly one record. An existing id wins first; then the
	 * remaining entries act as filters that must match exactly one record; then an existing
	 * $default id is used; otherwise the call fails. For example, a filter that matches two
	 * records throws an error.
	 */
	private Map<Object, DynamicObject> loadFromMap(Object[] params, BasedataProp bdProp) {
		Map<Object, DynamicObject> map = new HashMap<>(params.length);
		for (Object filter : params) {
			if (!(filter instanceof Map)) {
				throw new IllegalArgumentException(
						"当前多选基础资料赋值'" + filter + "'不是Map格式，与第一个不一致，请修改。");
			} else {
				// Maps whose values are all null or empty strings are skipped without error and
				// add no row.
				if (!isEmptyMap((Map<String, Object>) filter)) {
					Map<String, Object> temp = new HashMap<>((Map<String, Object>) filter);
					String entity = bdProp.getBaseEntityId();
					// id and $default are removed from the copy, so only real field filters remain
					// for prepareFilters.
					Object id = formatId(bdProp, temp.remove("id"));
					Object defaultValue = formatId(bdProp, temp.remove("$default"));
					QFilter[] filters = prepareFilters(temp);
					if (id != null && QueryServiceHelper.exists(entity, id)) {
						DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(id, entity);
						map.put(id, object);
					} else if (!temp.isEmpty() && QueryServiceHelper.exists(entity, filters)) {
						Map<Object, DynamicObject> objects = BusinessDataServiceHelper.loadFromCache(entity, filters);
						int count = objects.size();
						if (count != 1) {
							throw new IscBizException(
									"根据条件" + temp + "在实体" + entity + "中查到" + count + "条记录。");
						}
						map.putAll(objects);
					} else if (defaultValue != null && QueryServiceHelper.exists(entity, defaultValue)) {
						DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(defaultValue, entity);
						map.put(defaultValue, object);
					} else {
						throw new IscBizException("根据条件" + temp + "在实体" + entity + "中查询不到记录。");
					}
				}
			}
		}
		return map;
	}
	
	private boolean isEmptyMap(Map<String, Object> valueMap) {
		boolean isEmpty = true;
		for (Object value : valueMap.values()) {
			if (value != null && !"".equals(value)) {
				isEmpty = false;
				break;
			}
		}
		return isEmpty;
	}

	private Object[] formatIdArray(Object[] values, BasedataProp bdProp) {
		// The key type follows the referenced id property: Long for a LongProp, String otherwise.
		boolean isLong = bdProp.getRefIdProp() instanceof LongProp;
		Object[] ids = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			ids[i] = (isLong ? D.l(values[i]) : D.s(values[i]));
		}
		return ids;
	}

	private Object formatId(BasedataProp bdProp, Object id) {
		// Long conversion applies only to non-null ids; anything else, null included, goes through
		// D.s.
		if (id != null && bdProp.getRefIdProp() instanceof LongProp) {
			return D.l(id);
		}

		return D.s(id);
	}

	private QFilter[] prepareFilters(Map<String, Object> map) {
		QFilter[] filters = new QFilter[map.size()];
		int i = 0;
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			String key = D.s(entry.getKey());
			// Each remaining entry becomes a key = value filter, and all of them are passed
			// together to the exists and load calls.
			filters[i++] = new QFilter(key, "=", entry.getValue());
		}
		return filters;
	}

	private void checkExistedId(Object[] values, BasedataEntityType refType, Map<Object, DynamicObject> map) {
		// An empty result fails with the whole id list; otherwise each id is checked in turn, so
		// the error names the first one missing.
		if (map.isEmpty()) {
			throw new IscBizException("实体" + refType.getName() + "中不存在id=" + Arrays.toString(values) + "的记录!");
		}

		Set<Object> keys = map.keySet();
		int dbType = refType.getPrimaryKey().getDbType();
		for (Object id : values) {
			Object realId = id;
			// Integer and bigint primary keys are compared as Long, so the returned key set is
			// matched against Long ids for those types.
			if (dbType == Types.BIGINT || dbType == Types.INTEGER) {
				realId = D.l(id);
			}
			if (!keys.contains(realId)) {
				throw new IscBizException("实体" + refType.getName() + "中不存在id=" + id + "的记录!");
			}
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		// Reads and writes under the property's own name, ignoring the property argument and
		// requires; a value that is not a collection adds nothing to map.
		String name = mulBasedataProp.getName();
		Object val = obj.get(name);
		if (val instanceof DynamicObjectCollection) {
			DynamicObjectCollection c = (DynamicObjectCollection) val;
			List<Object> refs = new ArrayList<>(c.size());
			for (DynamicObject d : c) {
				// Each row gives its reference's primary key, or the raw stored value when no
				// loaded object is present.
				Object value = d.get("fbasedataid");
				if (value instanceof DynamicObject) {
					refs.add(((DynamicObject) value).getPkValue());
				} else {
					refs.add(value);
				}
			}
			map.put(name, refs);
		}
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		map.put(SchemaConstant.DATA_TYPE, CommonUtil.formatDataType(mulBasedataProp.getPropertyType().getSimpleName()));
		map.put(SchemaConstant.DATA_SCHEMA, mulBasedataProp.getBaseEntityId());
		map.put(SchemaConstant.IS_NULLABLE, !mulBasedataProp.isMustInput());
		// A missing display name gives an empty label instead of failing.
		map.put(SchemaConstant.LABEL, mulBasedataProp.getDisplayName() != null ? mulBasedataProp.getDisplayName().toString() : "");
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		Object value = requires.get(property);
		// Metadata of the row type, used only when a nested request map is expanded through
		// BasedataPropSetter.recursiveSetValue.
		IDataEntityType type = EntityMetadataCache.getDataEntityType(mulBasedataProp.getComplexType().getName());//复杂属性id
		if(value != null){
			if (value instanceof Map) {
				BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map<String, Object>) value);
			} else {
				dbRequires.put(property, value);
			}
		}
	}	
}
