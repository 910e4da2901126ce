/*
 * Builds a map describing the flex-field property structure. It has fixed entries for the
 * FLEX_PROPERTY struct, a name hashed with Hash.mur32, and a list built from every
 * bos_flex_property row in index order. If any Throwable occurs while building, get returns a
 * placeholder from handlerError instead of throwing; the requested name is used only in that case.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.misc.Hash;

public class FlexInfo {
	public static Map<String, Object> get(String name) {
		try {
			Map<String, Object> entityMap = new HashMap<>();
			entityMap.put("full_name", "FLEX_PROPERTY");
			entityMap.put("name", Hash.mur32("FLEX_PROPERTY"));
			entityMap.put("type", "STRUCT");
			entityMap.put("title", "弹性域属性");

			List<Map<String, Object>> properties = getProperties();
			entityMap.put("flex_properties", properties);

			return entityMap;
		} catch (Throwable e) {
			return handlerError(name, e);
		}

	}

	/**
	 * flex_no counts from 1 in query order, so the third row gets 3. The row's flexfield becomes
	 * "name" and its name becomes "flex_name"; valuetype, valuesource and index are copied as
	 * type, entity and index.
	 */
	private static List<Map<String, Object>> getProperties() {
		String flexEntity = "bos_flex_property";
		// An empty QFilter array applies no filter, so every row is read.
		DynamicObjectCollection objects = QueryServiceHelper.query(flexEntity, "number,name,flexfield,valuetype,valuesource,index",
				new QFilter[0], "index asc");
		List<Map<String, Object>> mapList = new ArrayList<Map<String, Object>>(objects.size());
		Map<String, Object> map;
		int i = 1;
		for (DynamicObject object : objects) {
			map = new HashMap<String, Object>();
			map.put("flex_no", i++);
			map.put("name", object.get("flexfield"));
			map.put("flex_name", object.get("name"));
			map.put("flex_type", object.get("valuetype"));
			map.put("flex_entity", object.get("valuesource"));
			map.put("flex_index", object.get("index"));

			mapList.add(map);
		}
		return mapList;
	}

	/**
	 * The short name is the text after the last '.', or the whole name when there is no dot:
	 * "a.b.Flex" gives "Flex". The throwable itself is stored under error_stack.
	 */
	private static Map<String, Object> handlerError(String name, Throwable e) {
		Map<String, Object> entityMap = new HashMap<>();
		entityMap.put("full_name", name);
		entityMap.put("name", name.substring(name.lastIndexOf('.') + 1));
		entityMap.put("type", "STRUCT");
		entityMap.put("title", "---deleted---");
		entityMap.put("error_stack", e);

		return entityMap;
	}

}
