package kd.isc.iscb.platform.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public interface Setter {
	/**
	 * 添加一个属性到动态对象上，值是从map中取的
	 * 
	 * @param object
	 * @param property
	 * @param value
	 */
	void setObjValue(DynamicObject object, String property, Object value);

	/**
	 * 添加一个属性到动态对象上，值是从map中取的
	 * 
	 * @param object
	 * @param property
	 * @param value
	 */
	default void setObjValue(DynamicObject object, String property, Object value, Map<String,Object> data)
	{
		// By default the row data is ignored. Setters that need other fields of the row override
		// this form.
		setObjValue(object, property, value);
	}

	/**
	 * 从动态对象取一个值，放到map中作为返回值
	 * 
	 * @param map
	 * @param requires
	 * @param property
	 * @param obj
	 */
	void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj);

	/**
	 * 设置schema
	 * 
	 * @param map
	 * @param parentEntityName
	 * @param property
	 */
	void setSchema(Map<String, Object> map, String parentEntityName, String property);

	/**
	 * 将请求参数转换为数据库查询参数，取数字段处将属性的名称为别名
	 * 
	 * @param property
	 * @param dbRequires
	 * @param requires
	 */
	default void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
		Object value = requires.get(property);
		// A plain field cannot take a nested field list, so a Map request is rejected. Any other
		// value, including null, is copied unchanged.
		if(value instanceof Map){
			throw new IllegalArgumentException("属性（" + property + "）取数字段格式不正确，该字段是普通字段，不能接受当前的设置：" + value);
		}
		dbRequires.put(property, value);
	}
}
