/*
 * Reads and writes a reference field whose target entity is picked, record by record, by a
 * separate type field. On writes, the entity name is read from the incoming data map under the
 * type property. A BasedataPropSetter built for that entity then does the assignment, so only the
 * four-argument setObjValue can be used. On reads, a loaded reference gives its primary key or a
 * nested map of required fields. A bare id is loaded from the cache, using the entity named in the
 * object's own type field, when nested fields are requested.
 */
package kd.isc.iscb.platform.core.util.setter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ItemClassPropSetter implements Setter {

	private ItemClassProp baseData;
	/**
	 * Name of the sibling property that holds the target entity name; the constructor's
	 * Assert.notNull check rejects a null name here.
	 */
	private String typePropName;

	public ItemClassPropSetter(ItemClassProp baseData) {
		this.baseData = baseData;
		typePropName = baseData.getTypePropName();
		Assert.notNull(typePropName, "多类别基础资料" + baseData.getName() + "关联属性不能为空");
	}

	@Override
	public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data) {
		String classType = D.s(data.get(typePropName));
		// A null value with no type gets through, so a record can clear the reference without
		// naming an entity.
		if (classType == null && value != null) {
			throw new IscBizException("多类别基础资料" + typePropName + "类型字段未赋值，请检查.");
		}
		BasedataPropSetter setter = new BasedataPropSetter(baseData, classType);
		setter.setObjValue(object, property, value);
	}
	
	@Override
	public void setObjValue(DynamicObject object, String property, Object value) {
		throw new UnsupportedOperationException("请调用setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data)方法.");
	}

	@Override
	public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
		Object value = obj.get(property);
		String classType = D.s(obj.get(typePropName));
		if (value == null) {
			map.put(property, null);
		} else if (value instanceof DynamicObject) {
			// Without a map-valued entry for this property in requires, only the key is returned;
			// a map entry selects the nested fields to copy.
			if (CollectionUtils.isEmpty(requires) || !(requires.get(property) instanceof Map)) {
				map.put(property, ((DynamicObject) value).getPkValue());
			} else {
				map.put(property,
						DynamicObjectUtil.object2Map((DynamicObject) value, (Map<String, Object>) requires.get(property)));
			}
		} else {
			// The field holds a bare id rather than a loaded object, so the type read from obj
			// decides which entity it is loaded from.
			map.put(property, loadRefValue(classType, value, requires.get(property)));
		}
	}
	
	private Object loadRefValue(String classType, Object id, Object requireFields) {
		if (CommonUtil.isEmpty(id)) {
			return null;
		}
		if (requireFields instanceof Map) {
			// With no type there is no entity to query, so the id alone comes back, wrapped as a
			// map under "id".
			if (classType == null) {
				Map<String, Object> data = new HashMap<String, Object>(8);
				data.put("id", id);
				return data;
			}
			
			// Turns the nested requires map into the field list for the cache load; a record that
			// cannot be found raises an error instead of returning null.
			String fields = SQLUtil.toPlainRequires(classType, null, (Map<String, Object>) requireFields);
			DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(id, classType, fields);
            if (ref == null) {
                throw new IscBizException("根据id（" + id + "）未能查询到实体对象（" + classType + "）的数据!");
            }
            return DynamicObjectUtil.object2Map(ref, (Map<String, Object>) requireFields);
		} else {
			return id;
		}
	}

	@Override
	public void setSchema(Map<String, Object> map, String parentEntityName, String property) {
		String s = baseData.getTypePropName();
		// The data type embeds the type property's name, so a reader of the schema can tell which
		// field chooses the referenced entity.
		map.put(SchemaConstant.DATA_TYPE, "REF?(" + s + ")");
		map.put(SchemaConstant.IS_NULLABLE, !baseData.isMustInput());
		map.put(SchemaConstant.LABEL, baseData.getDisplayName().toString());
	}

	@Override
	public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		Object value = requires.get(property);
		if(value != null){
			// Any non-null request, map or not, only marks the column with 1; nested fields are
			// resolved later, in setMapValue through loadRefValue.
			dbRequires.put(property, 1);
		}
		
	}
}
