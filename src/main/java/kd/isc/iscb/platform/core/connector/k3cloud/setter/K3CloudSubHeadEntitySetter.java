/*
 * Fills a sub-header entity field, which holds a single nested record, in the outgoing model. A
 * map value has its primary key removed and is rebuilt through getModelData, using the entity
 * schema found at index 1 of the field's dataTypeMap entry. A one-row list is unwrapped to that
 * row's map, and any other value is copied as is.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class K3CloudSubHeadEntitySetter implements K3CloudSetter {

	private Map<Object, List<Object>> dataTypeMap;
	private Boolean isInsert;
	private K3CloudProxyContext ctx;
	private Map<String, List<String>> judgeFields;

	public K3CloudSubHeadEntitySetter(K3CloudProxyContext ctx, Map<Object, List<Object>> dataTypeMap,
			Map<String, List<String>> judgeFields, Boolean isInsert) {
		this.dataTypeMap = dataTypeMap;
		this.isInsert = isInsert;
		this.ctx = ctx;
		this.judgeFields = judgeFields;
	}

	@Override
	public void setObjValue(Map<String, Object> modelDataMap, Entry<String, Object> cloudDataMap) {
		// 获取集成平台字段名和字段值
		String key = cloudDataMap.getKey();
		Object value = cloudDataMap.getValue();
		if (value instanceof Map) {
			getSubHeadEntityFromMap(modelDataMap, key, (Map<String, Object>) value);
		} else if (value instanceof List) {
			getSubHeadEntityFromList(modelDataMap, key, (List<Map<String, Object>>) value);
		} else {
			modelDataMap.put(key, value);
		}
	}

	private void getSubHeadEntityFromList(Map<String, Object> modelDataMap, String key,
			List<Map<String, Object>> value) {
		int size = value.size();
		// A sub-header holds one record, so more than one row fails, and an empty list leaves the
		// field unset.
		if (size > 1) {
			throw new IscBizException("子单据头：(" + key + "), 存在数据行数：(" + size + ").");
		}

		if (size == 0) {
			return;
		}
		Map<String, Object> valueMap = value.get(0);
		// A row that has Key or Value is treated as an already built Key/Value list and stored
		// unchanged.
		if (valueMap.containsKey("Key") || valueMap.containsKey("Value")) {
			modelDataMap.put(key, value);
		} else {
			getSubHeadEntityFromMap(modelDataMap, key, valueMap);
		}
	}

	private void getSubHeadEntityFromMap(Map<String, Object> modelDataMap, String key, Map<String, Object> valueMap) {

		// Runs first so the primary key is not mapped; it is removed from the caller's map in
		// place.
		checkEntityOperationType(modelDataMap, key, valueMap);
		// 获取子单据对象
		Map<String, Object> entryEntityCloum = new LinkedHashMap<>(16);
		Map<Object, List<Object>> entityEntryMetaDataToMap = K3CloudBizAction.getEntryMetaDate(ctx, dataTypeMap.get(key).get(1));
		modelDataMap.put(key, K3CloudBizAction.getModelData(ctx, entityEntryMetaDataToMap, valueMap, judgeFields,
				entryEntityCloum, null, isInsert));
	}

	private void checkEntityOperationType(Map<String, Object> modelDataMap, String key, Map<String, Object> value) {
		List<Object> entryInfo = dataTypeMap.get(key);
		String schemaNumber = D.s(entryInfo.get(1));
		String fieldKey = K3CloudBizAction.getPrimaryKeyBySchema(ctx, schemaNumber);
		value.remove(fieldKey);
	}

}
