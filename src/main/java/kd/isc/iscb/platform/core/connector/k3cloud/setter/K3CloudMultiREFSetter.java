/*
 * Resolves a multi-type reference field, whose target form is chosen by another field of the same
 * record, into a map holding only the reference's primary key. setObjValue reads the control field
 * name from the type metadata, takes the form id from data, and hands off to buildRefData. Map
 * values are turned into an id by querying the remote ExecuteBillQuery service, while scalar
 * values are stored directly as the key. Each dataTypeMap entry is read at index 0 for the type
 * string and at index 1 for the reference schema.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.isc.iscb.platform.core.connector.k3cloud.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class K3CloudMultiREFSetter implements K3CloudSetter {

	private Map<Object, List<Object>> dataTypeMap;

	/**
	 * Whole source record; the control field that names the target form is read from it.
	 */
	private Map<String, Object> data;

	private K3CloudProxyContext ctx;

	public K3CloudMultiREFSetter(K3CloudProxyContext ctx, Map<String, Object> data,
			Map<Object, List<Object>> dataTypeMap) {
		this.data = data;
		this.dataTypeMap = dataTypeMap;
		this.ctx = ctx;
	}

	@Override
	public void setObjValue(Map<String, Object> modelDataMap, Entry<String, Object> cloudDataMap) {
		// 获取字段名和字段值
		String key = cloudDataMap.getKey();
		Object value = cloudDataMap.getValue();
		List<Object> properList = dataTypeMap.get(key);
		String type = D.s(properList.get(0));

		if (StringUtil.isEmpty(type)) {
			throw new IscBizException("多类型基础资料：" + key + "的数据类型格式是" + type);
		}

		// The type string must split on '?' into at least two parts, e.g. "X?FFormType" gives the
		// control field FFormType; fewer parts, or a blank or "null" second part, fails.
		String[] types = type.split("\\?");
		if (types.length < 2) {
			throw new IscBizException(
					"多类型基础资料：" + key + "的数据类型格式是" + type + ",请重新同步集成对象");
		}

		String controlFieldKey = types[1];
		if (controlFieldKey.equalsIgnoreCase("null") || StringUtils.isEmpty(controlFieldKey)) {
			throw new IscBizException(
					"多类型基础资料：" + key + "关联属性不能为空,请重新同步集成对象");
		}
		// 获取对应的值
		String formId = D.s(this.data.get(controlFieldKey));
		// A null form id is allowed only when the value is also null; buildRefData then stores a
		// map of the primary key to null.
		if (formId == null && value != null) {
			throw new IscBizException(
					"多类型基础资料：" + controlFieldKey + "类型字段未赋值，请检查集成方案是否配置了映射关系.");
		}

		buildRefData(modelDataMap, cloudDataMap, formId);

	}

	public void buildRefData(Map<String, Object> model, Entry<String, Object> refData, String typeFormId) {
		String refProp = refData.getKey();
		Object refValue = refData.getValue();
		// The primary key property comes from the reference field's own schema, not from the form
		// chosen at run time.
		String refPKProp = getRefPrimaryKeyProp(refProp);
		if (refValue instanceof Map) {
			buildRefDataFromMap(model, refProp, (Map<String, Object>) refValue, typeFormId, refPKProp);
		} else {
			Map<String, Object> refPKData = new HashMap<>(2);
			refPKData.put(refPKProp, refValue);
			model.put(refProp, refPKData);
		}

	}

	private String getRefPrimaryKeyProp(String refProp) {
		String entity = D.s(dataTypeMap.get(refProp).get(1));
		return K3CloudBizAction.getPrimaryKeyBySchema(ctx, entity);
	}

	private void buildRefDataFromMap(Map<String, Object> model, String refProp, Map<String, Object> refValue,
			String typeFormId, String refPKProp) {
		if (isEmpty(refValue)) {
			model.put(refProp, null);
			return;
		}

		String typeFormPkProp = K3CloudBizAction.getPrimaryKeyBySchema(ctx, typeFormId);
		// Copied so that removing the primary key and $default does not change the caller's map.
		Map<String, Object> refData = new HashMap<>(refValue);
		//移除主键的字段，主键的值优先于其他字段的值
		Object pkValue = refData.remove(typeFormPkProp);

		Object defaultValue = refData.remove("$default");
		Map<String, Object> refPKData = new HashMap<>(2);
		// Lookup order: the primary key value first, then the remaining fields joined as an AND
		// filter, then $default matched on the primary key; if none of these is present, the
		// assignment fails.
		if (!ObjectUtils.isEmpty(pkValue)) {
			Object id = queryIdByData(typeFormId, typeFormPkProp, pkValue);
			refPKData.put(refPKProp, id);
		} else if (!refData.isEmpty()) {
			Object id = queryIdByData(typeFormId, typeFormPkProp, refData);
			refPKData.put(refPKProp, id);
		} else if (!ObjectUtils.isEmpty(defaultValue)) {
			Object id = queryIdByData(typeFormId, typeFormPkProp, defaultValue);
			refPKData.put(refPKProp, id);
		} else {
			throw new IscBizException("多类别基础资料赋值失败，字段：【" + refProp + "】,源单赋值为：" + refValue);
		}
		model.put(refProp, refPKData);
	}

	/**
	 * An empty map, or one where D.s yields null for every value, counts as empty and clears the
	 * field.
	 */
	private boolean isEmpty(Map<String, Object> refValue) {
		for (Object value : refValue.values()) {
			String s = D.s(value);
			if (s != null)
				return false;
		}
		return true;
	}

	private Object queryIdByData(String typeFormId, String typeFormPkProp, Object refData) {
		String url = ctx.getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";
		Object filter = getFilter(refData, typeFormPkProp);
		Map<String, Object> param = new HashMap<>(4);
		param.put("FormId", typeFormId);
		param.put("FieldKeys", typeFormPkProp);
		param.put("FilterString", filter);
		List<Object> params = Collections.singletonList(param);
		List<List<Object>> response = (List<List<Object>>) NetUtil.asyncHttpInvoke(url,
				K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
		CheckResult checkResult = new CheckResult(ctx, params, url);
		response = (List<List<Object>>) checkResult.check(response);
		if (ObjectUtils.isEmpty(response)) {
			throw new IscBizException("基础资料： (" + typeFormId + ") 中不存在条件为 (" + filter + ") 的数据");
		}
		// Only the first cell of the first row is used, so when several records match, the first
		// one returned wins.
		return response.get(0).get(0);
	}

	private Object getFilter(Object refData, String fieldKey) {
		StringBuilder filter = new StringBuilder();
		if (refData instanceof Map) {
			return getFilterFromMap((Map<String, Object>) refData, filter);
		} else {
			// 单引号转义，防止过滤条件被篡改
			filter.append(fieldKey).append(" = ").append('\'').append(String.valueOf(refData).replace("'", "''"))
					.append('\'');
			// For key FNumber and value A'B this builds FNumber = 'A''B'; the StringBuilder itself
			// is returned, not a String.
			return filter;
		}
	}

	/**
	 * Each entry becomes key = 'value' with single quotes doubled, joined by " and ", e.g. {FName:
	 * x, FNumber: y} gives FName = 'x' and FNumber = 'y' in the map's iteration order; each value
	 * passes through getFieldValue first.
	 */
	private String getFilterFromMap(Map<String, Object> refData, StringBuilder filter) {
		int i = 0;
		for (Entry<String, Object> data : refData.entrySet()) {
			if (i > 0) {
				filter.append(" and ");
			}
			String key = data.getKey();
			Object value = K3CloudBizAction.getFieldValue(ctx, data.getValue());
			filter.append(key).append(" = ").append('\'').append(String.valueOf(value).replace("'", "''"))
					.append('\'');
			i++;
		}
		return filter.toString();
	}

}
