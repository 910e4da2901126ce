/*
 * Dispatches a call to an integration-object API. handle loads the enabled API record by number,
 * opens an invoke log through IscApicUtil and runs invokeApi inside a trace, wrapping the result
 * or any exception in an ApiResult. invokeApi checks the caller and input, resolves the linked
 * integration object and its data-source connection, and then takes one of four paths chosen by
 * the API's operation and filters: execute the object's service, query rows with filters built
 * from the request, write each row of a batch, or write a single record. The connection is opened
 * per call and closed when that path returns or throws.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.openapi.v2.IscApiUtil;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * 集成对象API (isc_apic_by_meta_schema) 的转发: 经 ApiClassify.META (URL /app/iscb/meta_{number}) 调用.
 * <ul>
 * <li>operation = EXECUTE: 调用集成对象 (服务/查询) 对应的服务, 入参即请求数据;</li>
 * <li>operation = QUERY 或设置了过滤条件: 按 filter_entries 查询 (比较值取固定值或请求中 filter_value_var 指定的参数), 返回出参字段的行;</li>
 * <li>其他 (save、submit、audit、_SAVE 等): 以该操作写入请求数据 (含 data 数组时批量), 返回 {id, type}.</li>
 * </ul>
 */
public class IntegrateObjectApiDispatcher {

	private static final String ENTITY = "isc_apic_by_meta_schema";
	private static final String EXECUTE = "EXECUTE";
	private static final String QUERY = "QUERY";
	private static final String DATA = "data";

	/**
	 * A missing or disabled API never throws: either one gives a failed ApiResult before any log
	 * is opened. A null request map is replaced by an empty one, so later steps can call get on it
	 * without a null check.
	 */
	public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
		if (apiNumber == null) {
			return ApiResult.fail("集成对象API编码不允许为空!");
		}
		DynamicObject api = BusinessDataServiceHelper.loadSingleFromCache(ENTITY,
				new QFilter[] { new QFilter("number", "=", apiNumber).and(new QFilter("enable", "=", "1")) });
		if (api == null) {
			return ApiResult.fail("未找到可用的API（" + apiNumber + "），请确保API已经启用!");
		}
		final Map<String, Object> params = data == null ? new HashMap<String, Object>() : data;
		DynamicObject log = IscApicUtil.invokeBegin(api, ENTITY, caller, params);
		try {
			TraceTask task = new TraceTask() {
				@Override
				public Object invoke() {
					return invokeApi(caller, params, api);
				}
			};
			// With an invoke log the trace is attached to that log; without one it is keyed by
			// entity and API number plus the API id.
			Object result = log == null ? TraceStack.run(TraceType.EXE_APIF, ENTITY + "/" + apiNumber, api.getLong("id"), task)
					: TraceStack.run(TraceType.EXE_APIL, log, task);
			ApiResult apiResult = ApiResult.success(result);
			// The log is ended with the result before returning, and with the exception in the
			// catch block, so an opened log is closed on both paths.
			IscApicUtil.invokeEnd(log, result, api);
			return apiResult;
		} catch (Exception e) {
			IscApicUtil.invokeEnd(log, e, api);
			return IscApiResult.ex(e);
		}
	}

	/**
	 * 写入类API且请求带有 data 项时为批量调用, data 必须是对象数组.
	 */
	public static boolean isBatch(DynamicObject api, Map<String, Object> data) {
		// True only for write-style APIs whose request has a 'data' key; invokeApi then reads that
		// value as a list of row maps.
		return isWrite(api) && data != null && data.containsKey(DATA);
	}

	private static boolean isWrite(DynamicObject api) {
		return !EXECUTE.equals(getOperation(api)) && !isQuery(api);
	}

	private static boolean isQuery(DynamicObject api) {
		// Any filter entry makes the API a query whatever its operation, except that invokeApi
		// tests EXECUTE before this.
		return QUERY.equals(getOperation(api)) || !CollectionUtils.isEmpty(api.getDynamicObjectCollection("filter_entries"));
	}

	private static String getOperation(DynamicObject api) {
		// A missing operation is an error rather than a default, so every check that classifies
		// the API can fail here.
		String op = D.s(api.get("operation"));
		if (op == null) {
			throw new IscBizException("集成对象API（" + api.get("number") + "）没有设置操作。");
		}
		return op;
	}

	private static Object invokeApi(String caller, Map<String, Object> data, DynamicObject api) {
		// These checks run before the integration object is loaded, so a rejected caller or bad
		// input never opens a connection.
		TraceUtil.checkDisableTrace(api);
		IscApicUtil.checkCaller(api, ENTITY, caller);
		CheckApiParamUtil.checkMetaInput(api, data);
		long metaId = D.l(api.get("metadata_id"));
		if (metaId == 0) {
			throw new IscBizException("集成对象API（" + api.get("number") + "）没有关联【集成对象】。");
		}
		DynamicObject meta = MetaDataSchema.get(metaId);
		ConnectionWrapper cn = getConnection(meta);
		try {
			if (EXECUTE.equals(getOperation(api))) {
				return ServiceUtil.callService(cn, meta, data, null);
			} else if (isQuery(api)) {
				return query(cn, api, meta, data);
			} else if (isBatch(api, data)) {
				// Each row is written on its own. A failing row adds a FAILED entry with the
				// cascaded message and the loop goes on, so the result list has one entry per
				// input row, in input order.
				List<Map<String, Object>> list = CollectionUtils.toList(data.get(DATA));
				List<Map<String, Object>> result = new ArrayList<Map<String, Object>>(list.size());
				for (Map<String, Object> row : list) {
					try {
						result.add(write(cn, api, meta, row));
					} catch (Exception e) {
						Map<String, Object> r = new LinkedHashMap<String, Object>();
						r.put("id", null);
						r.put("type", "FAILED");
						r.put("errorMessage", StringUtil.getCascadeMessage(e));
						result.add(r);
					}
				}
				return result;
			} else {
				return write(cn, api, meta, data);
			}
		} finally {
			// Closed in finally, so the connection is released on every path, including a thrown
			// write or query.
			cn.close();
		}
	}

	private static ConnectionWrapper getConnection(DynamicObject meta) {
		// The license flag is pushed only while the connection is obtained and popped in finally,
		// so pushes and pops stay paired even when the data source lookup fails.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(meta));
		try {
			return ConnectionManager.getConnection(DataSource.get(meta.getLong("group_id")).getDbLink());
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	private static Map<String, Object> write(ConnectionWrapper cn, DynamicObject api, DynamicObject meta, Map<String, Object> row) {
		String op = getOperation(api);
		Map<String, List<String>> judgeFields = getJudgeFields(api);
		Response resp;
		if ("TABLE".equals(meta.getString("type"))) {
			// Table objects take an upper-case action prefixed with '_' (save → _SAVE); an
			// operation that already starts with '_' is passed unchanged.
			String action = op.startsWith("_") ? op : "_" + op.toUpperCase();
			String table = D.s(meta.get("table_name"));
			// Uses full_name when table_name is not set.
			resp = cn.getFactory().doDataAction(cn, row, ConnectionManager.getTable(cn, table == null ? meta.getString("full_name") : table),
					Collections.emptyMap(), judgeFields, Collections.singletonList(action));
		} else {
			// Business objects take the operation in lower case (Submit → submit), again keeping
			// '_'-prefixed operations as given.
			String action = op.startsWith("_") ? op : op.toLowerCase();
			resp = cn.getFactory().doBizAction(cn, meta.getString("full_name"), row, judgeFields, Collections.singletonList(action), null);
		}
		Map<String, Object> r = new LinkedHashMap<String, Object>();
		r.put("id", resp.getId());
		// The response type is returned as its enum name, or null when the response has none;
		// errorMessage is added only when it is set.
		r.put("type", resp.getType() == null ? null : resp.getType().name());
		if (resp.getErrorMessage() != null) {
			r.put("errorMessage", resp.getErrorMessage());
		}
		return r;
	}

	/** 入参中标记为判重字段的: 主表字段归 "$", 分录字段归分录名 */
	private static Map<String, List<String>> getJudgeFields(DynamicObject api) {
		// The '$' key is always present, even when the main table has no judge fields.
		Map<String, List<String>> judgeFields = new LinkedHashMap<String, List<String>>();
		judgeFields.put("$", new ArrayList<String>());
		for (DynamicObject e : api.getDynamicObjectCollection("inputs")) {
			String name = D.s(e.get("input_field"));
			if (name == null || !e.getBoolean("input_is_judge_key")) {
				continue;
			}
			int idx = name.lastIndexOf('.');
			// Splits at the last dot: 'number' goes to '$', 'entry.qty' to key 'entry' with field
			// 'qty', and 'a.b.c' to key 'a.b' with field 'c'. Fields under one key keep their
			// input order.
			String key = idx < 0 ? "$" : name.substring(0, idx);
			List<String> list = judgeFields.get(key);
			if (list == null) {
				judgeFields.put(key, list = new ArrayList<String>());
			}
			list.add(idx < 0 ? name : name.substring(idx + 1));
		}
		return judgeFields;
	}

	private static List<Map<String, Object>> query(ConnectionWrapper cn, DynamicObject api, DynamicObject meta, Map<String, Object> data) {
		// A sorted map, so the requested fields reach the connector in name order; dotted output
		// fields become nested entries.
		Map<String, Object> requires = new TreeMap<String, Object>();
		for (DynamicObject e : api.getDynamicObjectCollection("outputs")) {
			String name = D.s(e.get("output_field"));
			if (name != null) {
				IscApiUtil.addEntryProperty(requires, name.split("\\."));
			}
		}
		// Without configured outputs, every non-entry property of the integration object is
		// requested, each marked with 1.
		if (requires.isEmpty()) {
			for (DynamicObject e : meta.getDynamicObjectCollection("prop_entryentity")) {
				String type = D.s(e.get("data_type"));
				if (type == null || !type.startsWith("ENTRIES")) {
					requires.put(e.getString("prop_name"), 1);
				}
			}
		}
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (ObjectReader<Map<String, Object>> reader = cn.getFactory().query(cn, meta.getString("full_name"), requires,
				getFilter(api, data), null)) {
			// Reads until the reader returns null; try-with-resources closes the reader even if
			// reading fails.
			for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static List<Map<String, Object>> getFilter(DynamicObject api, Map<String, Object> data) {
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
		for (DynamicObject e : api.getDynamicObjectCollection("filter_entries")) {
			String column = D.s(e.get("filter_column"));
			String compare = D.s(e.get("filter_compare"));
			// A fixed value wins. Only when it is absent does the entry take the request parameter
			// named by filter_value_var.
			Object value = opt(e, "filter_value_fixed");
			if (D.s(value) == null) {
				String var = D.s(opt(e, "filter_value_var"));
				value = var == null ? null : data.get(var);
			}
			// A null comparison value is allowed only for IS_NULL and IS_NOT_NULL; for any other
			// operator the whole query fails.
			if (value == null && !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
				throw new IscBizException("条件字段(" + column + ")没有设置比较值！");
			}
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("filter_left_bracket", opt(e, "filter_left_bracket"));
			item.put("filter_column", column);
			item.put("filter_compare", compare);
			item.put("filter_value", value);
			item.put("filter_right_bracket", opt(e, "filter_right_bracket"));
			item.put("filter_link", opt(e, "filter_link"));
			filter.add(item);
		}
		return filter;
	}

	private static Object opt(DynamicObject e, String property) {
		// Returns null when the entry's type does not define the property, so reading an optional
		// column does not fail on such entries.
		return e.getDataEntityType().getProperties().containsKey(property) ? e.get(property) : null;
	}
}
