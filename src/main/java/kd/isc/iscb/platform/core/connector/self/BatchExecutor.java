/*
 * Splits a batch of target rows into inserts and updates by looking for existing records, first by
 * primary key and then by the one candidate-key field listed under "$" in judgeFields.
 * classifyBatchData keys each row in pkMapData and moves rows whose id already exists into
 * updateList. It then matches the rest on the candidate key and sends unmatched rows to
 * insertList. matchesBatchMode is a separate guard that checks whether a batch qualifies for this
 * path. Callers supply the output lists, which are only appended to, and row maps are changed in
 * place.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.VarcharProp;
import kd.bos.login.utils.SystemPropertyUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class BatchExecutor {
	private BatchExecutor() {
	}

	public static boolean matchesBatchMode(String entity, List<Map<String, Object>> batch, Map<String, List<String>> judgeFields, String pk) {
		if (!D.x(SystemPropertyUtils.getProptyByTenant("ISC_BATCH_QUERY_CLASSIFY", RequestContext.get().getTenantId())))
			return false;
		// Only a single candidate-key field qualifies; a null list or more than one field turns
		// batch mode off.
		List<String> fields = judgeFields.get("$");
		if (fields == null || fields.size() > 1)
			return false;
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		if (!isSimpleField(entityType, fields.get(0)))
			return false;
		return isFormattedBatchData(batch, entityType, pk);
	}

	private static boolean isSimpleField(MainEntityType entityType, String field) {
		DynamicProperty p = entityType.getProperty(field);
		return p instanceof PKFieldProp || p instanceof IntegerProp || p instanceof TextProp;
	}

	private static boolean isFormattedBatchData(List<Map<String, Object>> batch, MainEntityType entityType, String pk) {
		// i counts empty keys and j counts filled ones, and the loop fails as soon as both are
		// non-zero, so only all-empty or all-filled batches pass; an empty batch returns true.
		// E.g. keys [0, 5] give i=1, j=1 at the second row and return false.
		int i = 0;// 空跟非数据有其中一个存在都为不支持
		int j = 0;
		DynamicProperty pkField = entityType.getProperty(pk);
		// Any primary key property other than a VarcharProp is treated as numeric, so isEmpty
		// compares D.l to 0 instead of D.s to null.
		boolean isLong = !(pkField instanceof VarcharProp);
		for (Map<String, Object> map : batch) {
			Object o = map.get(pk);
			if (isEmpty(o, isLong)) {
				i++;
			} else {
				j++;
			}
			if (i >= 1 && j >= 1)
				return false;
		}
		return true;
	}

	private static boolean isEmpty(Object value, boolean isLong) {
		return isLong ? D.l(value) == 0 : D.s(value) == null;
	}

	// 按主键和候选键将批量数据分为新增和更新
	public static void classifyBatchData(String entity, List<Map<String, Object>> batch, Map<String, List<String>> judgeFields, List<Map<String, Object>> insertList, List<Map<String, Object>> updateList) {
		if (batch.size() > 1000) {
			throw new IscBizException("批量设置过大，不能超过1000，请调整目标单分批大小。");
		}

		// Holds every row not yet classified, keyed by its cast key string or by a random UUID;
		// LinkedHashMap keeps batch order in the lists built from it.
		Map<String, Map<String, Object>> pkMapData = new LinkedHashMap<>(batch.size());
		MainEntityType entityType = EntityMetadataCache.getDataEntityType(entity);
		String pk = entityType.getPrimaryKey().getName();
		List<Object> ids = collectIds(entityType, batch, pk, pkMapData);
		if (!ids.isEmpty()) {
			collectUpdateListById(entity, pk, ids, pkMapData, updateList);
		}
		if (pkMapData.isEmpty())
			return;

		List<String> fields = judgeFields.get("$");
		if (fields == null || fields.isEmpty())
			throw new IscBizException("实体" + entity + "的候选键字段不存在!");
		collectByJudgeField(insertList, updateList, pkMapData, entityType, pk, fields);
	}

	private static List<Object> collectIds(MainEntityType entityType, List<Map<String, Object>> batch, String pk, Map<String, Map<String, Object>> pkMap) {
		List<Object> ids = new ArrayList<>();
		for (Map<String, Object> data : batch) {
			Object pkValue = null;
			try {
				// If the cast throws, pkValue stays null, the row's pk entry is replaced by a
				// #warn note, and the row is later matched by candidate key.
				pkValue = RetrieveData.cast(entityType, pk, data.get(pk));
			} catch (Exception e) {
				data.put("#warn", "id:" + data.remove(pk) + "，类型非法，将通过候选键找目标单ID。");
			}
			if (pkValue != null) {
				// A second row with the same cast key fails the assertion, because put returns the
				// first row.
				Map<String, Object> old = pkMap.put(pkValue.toString(), data);
				Assert.isNull(old, "批次数据主键存在重复值，重复的pk是" + pkValue);
				ids.add(pkValue);
			} else {
				pkMap.put(UUID.randomUUID().toString(), data);
			}
		}
		return ids;
	}

	private static void collectUpdateListById(String entity, String pk, List<Object> ids, Map<String, Map<String, Object>> pkMapData, List<Map<String, Object>> updateList) {
		QFilter filter = new QFilter("id", "in", ids);
		List<Object> values = QueryServiceHelper.queryPrimaryKeys(entity, new QFilter[] { filter }, null, -1);
		for (Object v : values) {
			// Matching goes through toString, so a row whose id is not found stays in pkMapData
			// for candidate-key matching.
			Map<String, Object> data = pkMapData.remove(v.toString());
			if (data != null) {
				data.put(pk, v);// 添加PK
				updateList.add(data);
			}
		}
	}

	private static void collectByJudgeField(List<Map<String, Object>> insertList, List<Map<String, Object>> updateList, Map<String, Map<String, Object>> pkMapData, MainEntityType entityType, String pk, List<String> fields) {
		String field = fields.get(0);
		// When the candidate key is the primary key itself, rows not found by id cannot match
		// again, so all of them become inserts.
		if (field.equals(pk)) {
			insertList.addAll(pkMapData.values());
			return;
		}
		Map<String, Map<String, Object>> fieldDataMap = new LinkedHashMap<>(pkMapData.size());
		List<Object> values = collectJudgeFieldValueList(pkMapData, entityType, field, fieldDataMap);
		QFilter filter = new QFilter(field, "in", values);

		collectUpdateListByJudgeField(updateList, pkMapData, entityType, field, filter, fieldDataMap, pk);
		insertList.addAll(fieldDataMap.values());
	}

	private static List<Object> collectJudgeFieldValueList(Map<String, Map<String, Object>> pkMapData, MainEntityType entityType, String field, Map<String, Map<String, Object>> fieldDataMap) {
		List<Object> values = new ArrayList<>(pkMapData.size());
		for (Map<String, Object> data : pkMapData.values()) {
			Object o = data.get(field);
			// Every remaining row needs a non-null candidate value, and two rows with the same
			// cast value abort the whole batch.
			if (o == null) {
				throw new IscBizException("候选键字段未赋值：[" + field + "], 数据：" + Json.toString(data));
			}
			Object value = RetrieveData.cast(entityType, field, o);
			Map<String, Object> old = fieldDataMap.put(value.toString(), data);
			if (old != null) {
				throw new IscBizException("根据候选键" + field + "在目标数据中发现重复值，重复的数据分别是：" + Json.toString(old) + "和" + Json.toString(data));
			}
			values.add(value);
		}
		return values;
	}

	private static void collectUpdateListByJudgeField(List<Map<String, Object>> updateList, Map<String, Map<String, Object>> pkMapData, MainEntityType entityType, String field, QFilter filter, Map<String, Map<String, Object>> fieldDataMap, String pk) {
		// Loads only pk and the candidate field; a candidate value shared by two records throws
		// instead of choosing one.
		DynamicObject[] dataList = BusinessDataServiceHelper.load(entityType.getName(), pk + "," + field, new QFilter[] { filter }, null, pkMapData.size() + 1);
		Set<String> set = new HashSet<>(dataList.length);
		for (DynamicObject obj : dataList) {
			Object v = obj.get(field);
			String sv = v.toString();
			if (!set.add(sv)) {
				throw new IscBizException("候选键字段" + field + "存在重复值：" + v + ", 请调整候选键确保数据唯一.");
			}
			Map<String, Object> data = fieldDataMap.remove(sv);
			if (data != null) {
				data.put(pk, obj.getPkValue());
				updateList.add(data);
			}
		}
	}

}
