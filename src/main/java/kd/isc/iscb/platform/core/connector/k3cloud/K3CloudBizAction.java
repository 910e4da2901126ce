/*
 * Saves one record to a K3Cloud form through its WebAPI. doBizAction reads the entity's meta map,
 * takes its primary key, and looks for an existing bill by the judge fields; failing that it takes
 * a usable id from the data. It then deletes the bill, stops with a no-op, or builds a Model with
 * getModelData and saves it. After a save it can submit, audit or unaudit the bill and bind
 * attachments. Every remote call goes through CheckResult.check on NetUtil.asyncHttpInvoke, using
 * the session cookie from CookieCache for the connection config.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudDataTypeParser;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Saving bills to K3Cloud through its WebAPI. A "meta map" describes a K3 entity: property name -> [data type,
 * data schema, property name of the K3 data (prop_remark), is primary key], from the integration object.
 */
public class K3CloudBizAction {

	/**
	 * Service path that findId appends to the remote URL; its reply is read as rows of columns,
	 * with the requested field key in the first column.
	 */
	private static final String QUERY = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.ExecuteBillQuery.common.kdsvc";

	public static Response doBizAction(K3CloudProxyContext ctx, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions,
			Map<String, Object> targetActionParams, String proxy_user) {
		Map<Object, List<Object>> meta = getEntityMetaDate(ctx, entity);
		String pk = getPrimaryKey(meta);
		// The candidate keys for the head come from judgeFields under the key "$". When the lookup
		// finds nothing, a pk value in the data is used unless it is blank or "0"; for example FID
		// = 0 still means insert.
		Object id = findId(ctx, entity, pk, data, judgeFields == null ? null : judgeFields.get("$"));
		if (id == null && D.s(data.get(pk)) != null && !"0".equals(D.s(data.get(pk)))) {
			id = data.get(pk);
		}
		List<String> acts = actions == null ? Collections.<String> emptyList() : actions;
		// Delete comes before every other action. With no id, nothing is called and a NOP response
		// without an id is returned.
		if (has(acts, "_DELETE", "delete")) {
			if (id == null) {
				return new Response(null, SaveDataType.NOP, null);
			}
			call(ctx, entity, K3CloudConstant.DELETEBILLINFOAPI, ids(id));
			return new Response(D.s(id), SaveDataType.DELETE, null);
		}
		boolean insert = id == null;
		// "_INSERT" means insert only, so an existing bill gives NOP with its id. "_UPDATE" means
		// update only, so a missing bill gives NOP with no id.
		if (!insert && has(acts, "_INSERT")) {
			return new Response(D.s(id), SaveDataType.NOP, null);
		}
		if (insert && has(acts, "_UPDATE")) {
			return new Response(null, SaveDataType.NOP, null);
		}
		// The model is a LinkedHashMap, so fields are sent in the order the data lists them;
		// judgeFields and the insert flag are handed on to each field's setter.
		Map<String, Object> model = getModelData(ctx, meta, data, judgeFields, new LinkedHashMap<String, Object>(), null, insert);
		// On insert the pk is removed so K3 assigns a new one. On update the found id is written
		// last and replaces any pk value a setter wrote.
		if (insert) {
			model.remove(pk);
		} else {
			model.put(pk, id);
		}
		Map<String, Object> save = new HashMap<String, Object>();
		// targetActionParams are copied first, so "Model" always holds the built model even if the
		// params also carry that key.
		if (targetActionParams != null) {
			save.putAll(targetActionParams);
		}
		save.put("Model", model);
		Map<String, Object> result = call(ctx, entity, K3CloudConstant.SAVEBILLINFOAPI, save);
		// The Id from the save reply replaces id only when it is present and not "0"; an update
		// whose reply lacks Id keeps the id found earlier.
		Object newId = result.get("Id");
		if (newId != null && !"0".equals(D.s(newId))) {
			id = newId;
		}
		// Audit implies a submit first. The order is submit, audit, then unaudit, so actions
		// holding both "audit" and "unaudit" leave the bill submitted and unaudited.
		if (has(acts, "submit", "audit")) {
			call(ctx, entity, K3CloudConstant.SUBMIT_BILLINFOAPI, ids(id));
		}
		if (has(acts, "audit")) {
			call(ctx, entity, K3CloudConstant.AUDIT_BILLINFOAPI, ids(id));
		}
		if (has(acts, "unaudit")) {
			call(ctx, entity, K3CloudConstant.UNAUDIT_BILLINFOAPI, ids(id));
		}
		// Attachments are bound only after the save and the later actions, using the final id.
		if (data.get("$file_list") != null) {
			K3CloudAttachmentUtil.bindAttachment(ctx, entity, id, data);
		}
		return new Response(D.s(id), insert ? SaveDataType.INSERT : SaveDataType.UPDATE, null);
	}

	/**
	 * Returns true when any action equals any of the names, ignoring case; an empty action list
	 * always gives false.
	 */
	private static boolean has(List<String> actions, String... names) {
		for (String a : actions) {
			for (String n : names) {
				if (n.equalsIgnoreCase(a)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Wraps one id, as a string, under "Ids", the shape the delete, submit, audit and unaudit
	 * services receive here.
	 */
	private static Map<String, Object> ids(Object id) {
		Map<String, Object> m = new HashMap<String, Object>();
		m.put("Ids", D.s(id));
		return m;
	}

	/** calls a DynamicFormService of the form and returns its checked Result */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> call(K3CloudProxyContext ctx, String formId, String service, Map<String, Object> param) {
		// The request parameters are the list [formId, param]. The method throws when the checked
		// reply has no map under "Result", so callers always get a non-null map.
		String url = ctx.getRemoteURL() + service;
		List<Object> params = new ArrayList<Object>(2);
		params.add(formId);
		params.add(param);
		Object r = new CheckResult(ctx, params, url).check(NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig())));
		Object result = r instanceof Map ? ((Map<String, Object>) r).get("Result") : null;
		if (!(result instanceof Map)) {
			throw new IscBizException("调用星空接口失败（" + url + "）：" + r);
		}
		return (Map<String, Object>) result;
	}

	/** the id of the bill whose judge fields hold the data's values, or null */
	@SuppressWarnings("unchecked")
	private static Object findId(K3CloudProxyContext ctx, String entity, String pk, Map<String, Object> data, List<String> keys) {
		// Builds an ANDed equality filter and doubles single quotes. For example, keys [FNumber,
		// FName] with values "A01" and "O'K" give "FNumber = 'A01' and FName = 'O''K'". If any
		// key's value resolves to null, the method stops and returns null, and the record is
		// treated as new.
		if (keys == null || keys.isEmpty()) {
			return null;
		}
		StringBuilder filter = new StringBuilder();
		for (String k : keys) {
			Object v = getFieldValue(ctx, data.get(k));
			if (v == null) {
				return null;
			}
			filter.append(filter.length() == 0 ? "" : " and ").append(k).append(" = '").append(D.s(v).replace("'", "''")).append('\'');
		}
		String url = ctx.getRemoteURL() + QUERY;
		List<Object> params = Collections.<Object> singletonList(QueryCloudData.getParam(entity, filter, null, pk));
		Object r = new CheckResult(ctx, params, url).check(NetUtil.asyncHttpInvoke(url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig())));
		// A reply that is not a list counts as no rows. More than one row throws. Otherwise the
		// first column of the first row is returned as the id.
		List<List<Object>> rows = r instanceof List ? (List<List<Object>>) r : Collections.<List<Object>> emptyList();
		if (rows.size() > 1) {
			throw new IscBizException("星空单据（" + entity + "）按候选键条件：" + filter + "查出数据" + rows.size() + "条");
		}
		return rows.isEmpty() ? null : rows.get(0).get(0);
	}

	public static Map<Object, List<Object>> getEntityMetaDate(K3CloudProxyContext ctx, String entity) {
		return toMeta(QueryCloudData.getEntityMeta(ctx, entity));
	}

	public static Map<Object, List<Object>> getEntryMetaDate(K3CloudProxyContext ctx, Object schemaNumber) {
		return toMeta(QueryCloudData.getEntryMeta(ctx, schemaNumber));
	}

	/**
	 * Keys the map by prop_name in query order, with the info list in the order [data_type,
	 * data_schema, prop_remark, is_primary_key] that getPrimaryKey indexes. A repeated prop_name
	 * replaces the earlier info but keeps its first position.
	 */
	private static Map<Object, List<Object>> toMeta(DynamicObjectCollection props) {
		Map<Object, List<Object>> meta = new LinkedHashMap<Object, List<Object>>();
		for (DynamicObject p : props) {
			List<Object> info = new ArrayList<Object>(4);
			info.add(p.getString("data_type"));
			info.add(p.getString("data_schema"));
			info.add(p.getString("prop_remark"));
			info.add(p.getBoolean("is_primary_key"));
			meta.put(p.getString("prop_name"), info);
		}
		return meta;
	}

	/** the primary key property (the first property when none is marked) */
	public static String getPrimaryKey(Map<Object, List<Object>> meta) {
		// The first entry whose fourth info item passes the check wins. The empty-meta error is
		// raised only after the scan finds no marked key.
		for (Map.Entry<Object, List<Object>> e : meta.entrySet()) {
			if (e.getValue().size() > 3 && D.x(e.getValue().get(3))) {
				return D.s(e.getKey());
			}
		}
		if (meta.isEmpty()) {
			throw new IscBizException("星空集成对象没有属性。");
		}
		return D.s(meta.keySet().iterator().next());
	}

	public static String getPrimaryKeyBySchema(K3CloudProxyContext ctx, String schemaNumber) {
		return getPrimaryKey(getEntryMetaDate(ctx, schemaNumber));
	}

	/** the full name of the integration object numbered schema in the link's data source */
	public static String getFullNameBySchema(K3CloudProxyContext ctx, String schema) {
		// Resolves in two steps: the data source bound to this link config's id, then the
		// integration object with that number inside the data source's config id. Either lookup
		// missing throws.
		DataSource ds = DataSource.getByDbLink(ctx.getConfig().getLong("id"));
		if (ds == null) {
			throw new IscBizException("根据编码为（" + ctx.getConfig().getString("number") + "）的连接配置没有找到关联的数据源。");
		}
		DynamicObject meta = MetaDataSchema.getByNumber(ds.getConfig().getLong("id"), schema);
		if (meta == null) {
			throw new IscBizException("找不到编码为（" + schema + "）的集成对象。");
		}
		return meta.getString("full_name");
	}

	/** the FieldKeys of an id query: the primary key */
	public static String getFieldKey(K3CloudProxyContext ctx, String entity) {
		return getPrimaryKey(getEntityMetaDate(ctx, entity));
	}

	/** a filter value: the number or id of a reference, the text of a multi-language value, else the value */
	@SuppressWarnings("unchecked")
	public static Object getFieldValue(K3CloudProxyContext ctx, Object value) {
		// Map keys are tried in this fixed order, and the first non-null value wins; {"Id": 5,
		// "FNumber": "A"} gives "A". Otherwise the map's first value is used, in the map's own
		// order.
		if (value instanceof Map) {
			Map<String, Object> m = (Map<String, Object>) value;
			for (String k : new String[] { "FNumber", "Number", "FNUMBER", "number", "FID", "Id", "id", "zh_CN" }) {
				if (m.get(k) != null) {
					return m.get(k);
				}
			}
			return m.isEmpty() ? null : m.values().iterator().next();
		}
		// For a non-empty list, only the first element counts. If it is a map that contains
		// "Value", that value is returned even when null; any other element is resolved by
		// recursion. An empty list is returned as it is.
		if (value instanceof List && !((List<Object>) value).isEmpty()) {
			Object first = ((List<Object>) value).get(0);
			return first instanceof Map && ((Map<String, Object>) first).containsKey("Value") ? ((Map<String, Object>) first).get("Value") : getFieldValue(ctx, first);
		}
		return value;
	}

	/** fills the WebAPI model with the data's fields the meta map knows, each through its type's setter */
	public static Map<String, Object> getModelData(K3CloudProxyContext ctx, Map<Object, List<Object>> meta, Map<String, Object> value, Map<String, List<String>> judgeFields,
			Map<String, Object> model, Object extra, Boolean isInsert) {
		// Keys starting with "$", such as $file_list, and keys absent from the meta map are
		// skipped. The model passed in is filled in place and also returned.
		for (Map.Entry<String, Object> e : value.entrySet()) {
			if (e.getKey().startsWith("$") || !meta.containsKey(e.getKey())) {
				continue;
			}
			K3CloudDataTypeParser.getSetter(ctx, value, meta, judgeFields, e.getKey(), isInsert).setObjValue(model, e);
		}
		return model;
	}
}
