/*
 * Runs a configured API call through a fixed pipeline. Positional arguments are mapped onto input
 * field names, missing inputs get defaults (including inside nested maps and lists), and a log
 * record is written when the API asks for one. The call then runs inside a trace that checks
 * enablement and caller permission, and the outcome, whether a result or a throwable, goes to the
 * log, the runtime counters and the invocation statistics. The log record from invokeBegin is the
 * state that invokeWithTrace and invokeEnd share, so it must be created first. Helpers also build
 * input/output schemas and script resources from configuration objects.
 */
package kd.isc.iscb.platform.core.apic;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.api.AbstractApiDispatcher;
import kd.isc.iscb.platform.core.apis.ApiInvokeStat;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceManager;
import kd.isc.iscb.util.trace.TraceTask;

public class IscApicUtil {
	private static Log logger = LogFactory.getLog(IscApicUtil.class);

	private static final String FIELD_CALLER = "caller";

	/**
	 * Positional form: args[i] is bound to input field i, and the count must equal the field count
	 * exactly, or an IllegalArgumentException is thrown before any logging.
	 */
	public static Object invoke(IscApiMeta schema, Object[] args, String caller) {
		Map<String, Object> params = prepareParams(schema, args);
		return invoke(schema, params, caller);
	}

	/**
	 * 调用API的统一逻辑：setDefaultValue -> recordLogBegin -> checkAuth -> doInvoke ->
	 * recordLogEnd
	 */
	public static Object invoke(IscApiMeta schema, Map<String, Object> params, String caller) {
		// Defaults are applied to the caller's map in place and before invokeBegin, so the logged
		// params already include them.
		setDefaultValue(schema.getInputs(), params, schema.shouldOmitEmptyParams());

		final DynamicObject log = invokeBegin(schema, caller, params);
		// Both paths call invokeEnd once; on failure the throwable itself is passed as the result
		// so the counters and stats record a failure, and it is then rethrown unchanged.
		try {
			final Object result = invokeWithTrace(caller, schema, params, log);
			invokeEnd(log, AbstractApiDispatcher.resultToMap(schema, result), schema.getDynamicObject());
			return result;
		} catch (Throwable e) {
			invokeEnd(log, e, schema.getDynamicObject());
			throw e;
		}

	}

	/**
	 * Without a log record, the trace is keyed by "type/number" and the API id. With one, it uses
	 * the log's stored params digest and the log id, which ties the trace to the log row.
	 */
	private static Object invokeWithTrace(final String caller, final IscApiMeta schema,
			final Map<String, Object> params, DynamicObject log) {
		Object result;
		if (log == null) {
			result = TraceStack.run(TraceType.EXE_APIF, schema.getType() + "/" + schema.getNumber(), schema.getId(),
					new TraceTask() {
						@Override
						public Object invoke() {
							return invokeApi(caller, schema, params);
						}
					});
		} else {
			result = TraceStack.run(TraceType.EXE_APIL, log.getString("params"), log.getLong("id"), new TraceTask() {
				@Override
				public Object invoke() {
					return invokeApi(caller, schema, params);
				}
			});
		}
		return result;
	}

	/**
	 * The checks run inside the trace task, so a disabled API or an unauthorized caller still
	 * reaches invokeEnd and is counted as a failed call.
	 */
	private static Object invokeApi(String caller, IscApiMeta schema, Map<String, Object> params) {
		checkDisableTrace(schema);
		checkEnable(schema);
		checkCaller(schema, caller);
		Object result = invokeApi(schema, params);
		return result;
	}

	private static void checkDisableTrace(IscApiMeta schema) {
		if (schema.isDisableTrace()) {
			TraceManager.disableTrace();
		}
	}

	private static void checkEnable(IscApiMeta schema) {
		// A disabled API is rejected only while the application-level control switch is on;
		// otherwise it still runs.
		if (!schema.isEnabled() && AppParameterServiceHelper.isEnableControl()) {
			throw new IscBizException("编码为:" + schema.getNumber()  + "的API未启用.");
		}
	}

	private static Object invokeApi(IscApiMeta schema, Map<String, Object> params) {
		// Any throwable from the implementation is wrapped with the API number, type and cascade
		// message. Check failures raised earlier (IscBizException, IllegalArgumentException) are
		// not wrapped.
		try {
			return schema.invoke(params);
		} catch (Throwable e) {
			throw ApicError.API_INVOCATION_FAILED.create(e,
					schema.getNumber(),
					schema.getType(),
					StringUtil.getCascadeMessage(e));
		}
	}

	/**
	 * Walks only the declared fields; undeclared keys are left alone. A null value is replaced by
	 * the field default and written back. Nested schemas are handled recursively, and when
	 * omission is on, a null or "" value is removed afterwards. Example: with omission on, a
	 * missing field whose default is null is put as null and then removed.
	 */
	private static void setDefaultValue(IscApiParam schema, Map<String, Object> params, boolean shouldOmitEmptyParams) {
		int count = schema.fieldCount();
		for (int i = 0; i < count; i++) {
			IscApiParam.Field field = schema.getField(i);
			Object value = params.get(field.getName());
			if (value == null) {
				value = field.getDefaultValue();
				params.put(field.getName(), value);
			}
			if (field.getSchema() != null) {
				setDefaultValue(field, value, shouldOmitEmptyParams);
			}
			if(shouldOmitEmptyParams) {
				if (value == null || "".equals(value)) {
					params.remove(field.getName());
				}
			}
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static void setDefaultValue(IscApiParam.Field field, Object value, boolean shouldOmitEmptyParams) {
		// A Map recurses with the field's nested schema, a Collection is scanned element by
		// element, and any other value, including null, is left as is.
		if (value instanceof Map) {
			setDefaultValue(field.getSchema(), (Map) value, shouldOmitEmptyParams);
		} else if (value instanceof Collection) {
			setDefaultValue(field, (Collection) value, shouldOmitEmptyParams);
		}
	}

	@SuppressWarnings({ "rawtypes" })
	private static void setDefaultValue(IscApiParam.Field field, Collection<?> items, boolean shouldOmitEmptyParams) {
		// Only Map elements are defaulted; scalar elements of the list are skipped.
		for (Object item : items) {
			if (item instanceof Map) {
				setDefaultValue(field.getSchema(), (Map) item, shouldOmitEmptyParams);
			}
		}
	}

	private static Map<String, Object> prepareParams(IscApiMeta schema, Object[] args) {
		final IscApiParam inputs = schema.getInputs();
		checkArgs(inputs, args);
		// LinkedHashMap keeps declaration order, which is the order the params are serialized in
		// for the log.
		final Map<String, Object> params = new LinkedHashMap<String, Object>(args.length);
		for (int i = 0; i < args.length; i++) {

			String key = inputs.getField(i).getName();
			params.put(key, args[i]);
		}
		return params;
	}

	private static void checkArgs(IscApiParam inputs, Object[] args) {
		if (inputs.fieldCount() != args.length) {
			throw new IllegalArgumentException(
					"提供的参数个数与定义不符，要求" + inputs.fieldCount() + "个，实际提供" + args.length + "个！");

		}
	}

	/**
	 * 校验调用者是否可调用指定类型的API。<br>
	 * 如果api.isAuthRequired()为false，则直接返回。
	 * 
	 * @param api
	 * @param caller
	 */
	private static void checkCaller(IscApiMeta api, String caller) {
		// Two lookups must succeed: the caller must be registered (findCaller), and an
		// isc_apic_permission row must match this API's type, its id and the caller's id.
		if (!api.isAuthRequired()) {
			return;
		}

		IscApiCaller callerInfo = findCaller(api.getNumber(), api.getType(), caller);

		QFilter filter = new QFilter("type", "=", api.getType())
				.and("api", "=", api.getId())
				.and(FIELD_CALLER, "=", callerInfo.getId());
		if (!QueryServiceHelper.exists("isc_apic_permission", new QFilter[] { filter })) {
			throw new IllegalArgumentException(
					"调用者（" + caller + "）没有API授权。被调用的API是：" + api.getNumber() + "(" + api.getType() + ")");
		}
	}

	private static IscApiCaller findCaller(String apiNumber, String apiType, String caller) {
		IscApiCaller callerInfo = IscApiCaller.get(caller);
		if (callerInfo == null) {
			throw new IllegalArgumentException(
					"调用者标识（" + caller + "）未注册！被调用的API是：" + apiNumber + "(" + apiType + ")");
		}
		return callerInfo;
	}

	/**
	 * 校验调用者是否可调用指定类型的API。<br>
	 * 如果API的auth_required为false，则直接返回。
	 * 
	 * @param object
	 * @param type
	 * @param caller
	 */
	public static void checkCaller(DynamicObject object, String type, String caller) {
		// Same rule as the private overload, but number and id are read from the raw configuration
		// object and the API type comes from the argument.
		if (!D.x(object.get("auth_required"))) {
			return;
		}

		IscApiCaller callerInfo = findCaller(object.getString("number"), type, caller);

		QFilter filter = new QFilter("type", "=", type)
				.and("api", "=", object.get("id"))
				.and(FIELD_CALLER, "=", callerInfo.getId());
		if (!QueryServiceHelper.exists("isc_apic_permission", new QFilter[] { filter })) {
			throw new IllegalArgumentException(
					"调用者（" + caller + "）没有API授权。被调用的API是：" + object.get("number") + "(" + type + ")");
		}
	}

	private static DynamicObject invokeBegin(IscApiMeta api, String caller, Object params) {
		// A null log makes invokeWithTrace use the EXE_APIF trace and makes invokeEnd skip the log
		// update.
		if (!api.isRecordLog()) {
			return null;
		}

		String apiType = api.getType();
		return loggerBegin(apiType, api.getDynamicObject(), caller, params);
	}

	public static DynamicObject invokeBegin(DynamicObject apiObj, String apiType, String caller, Object params) {
		if (!apiObj.getBoolean("record_log")) {
			return null;
		}
		DynamicObject log = loggerBegin(apiType, apiObj, caller, params);
		return log;
	}

	/**
	 * Saves the log immediately in state "R" with a start time, so a running call is stored before
	 * it finishes. The params are kept twice: once as a digest built by MQUtil.parseMsgDigest
	 * using the API's in_digest setting, and once as raw JSON trimmed to the configured size. The
	 * server id is cut to 100 characters.
	 */
	private static DynamicObject loggerBegin(String apiType, DynamicObject apiObj, String caller, Object params) {
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_apic_log");
		log.set("id", IDService.get().genLongId());
		log.set("type", apiType);
		log.set("api", apiObj.getLong("id"));
		log.set("start_time", new Timestamp(System.currentTimeMillis()));
		log.set("state", "R");
		String paramsJson = Json.toString(params);
		log.set("params", MQUtil.parseMsgDigest(paramsJson, D.s(apiObj.get("in_digest"))));
		log.set("params_tag", StringUtil.trim(paramsJson, IscApiSetting.getApiLogParamSize()));
		log.set("server", StringUtil.trim(NetUtil.getServerId(), 100));
		log.set(FIELD_CALLER, caller);
		IscLogFactory.getLogService().saveLog(log);
		return log;
	}

	public static void invokeEnd(DynamicObject log, Object result, DynamicObject apiObj) {
		// Counters are updated even when no log exists: the total count goes up on every call and
		// the failed count only when result is a Throwable.
		refreshCounter(result);
		if (log != null) {
			IscLogFactory.getLogService().updateLog(log, result, apiObj);
		}
		refreshInvokeStat(apiObj, result);
	}

	private static void refreshInvokeStat(DynamicObject apiObj, Object result) {
		// The stats are keyed by the API object and record only a failed or succeeded flag.
		boolean failed = result instanceof Throwable;
		ApiInvokeStat.createOrUpdateInvokeStat(apiObj, failed);
	}

	private static void refreshCounter(Object result) {
		IscRuntimeInfo info = IscRuntimeInfo.get();
		if (result instanceof Throwable) {
			info.incApiFailedCount();
		}
		info.incApiTotalCount();
	}

	public static IscApiParam getOutputSchema(DynamicObject cfg) {
		DynamicObjectCollection outputs = cfg.getDynamicObjectCollection("outputs");
		List<IscApiParam.Field> fields = new ArrayList<IscApiParam.Field>(outputs.size());
		for (DynamicObject row : outputs) {
			String name = row.getString("output_field");
			String dataType = row.getString("output_data_type");
			String title = row.getString("output_description");
			boolean is_array = row.getBoolean("output_is_array");
			// Output fields are always built as not required and with no default value.
			fields.add(new IscApiParam.Field(name, dataType, title, is_array, false, null));
		}
		IscApiParam inputs = new IscApiParam(fields);
		return inputs;
	}

	public static IscApiParam getInputSchema(DynamicObject cfg) {
		DynamicObjectCollection inputs = cfg.getDynamicObjectCollection("inputs");
		List<IscApiParam.Field> fields = new ArrayList<IscApiParam.Field>(inputs.size());
		for (DynamicObject row : inputs) {
			String name = row.getString("input_field");
			String dataType = row.getString("input_data_type");
			boolean is_array = row.getBoolean("input_is_array");
			String title = row.getString("input_description");
			boolean required = row.getBoolean("required");
			String defaultValue = row.getString("default_value");
			// Unlike outputs, inputs carry the required flag and the default_value string.
			fields.add(new IscApiParam.Field(name, dataType, title, is_array, required, defaultValue));
		}
		IscApiParam schema = new IscApiParam(fields);
		return schema;
	}

	static Map<String, Object> getResource(DynamicObject cfg) {
		DynamicObjectCollection items = cfg.getDynamicObjectCollection("resources");
		// ScriptApiMeta later adds its function objects and field references to this same map.
		Map<String, Object> resources = new LinkedHashMap<String, Object>(items.size() + 10);
		for (DynamicObject item : items) {
			DynamicObject ref = item.getDynamicObject("res_ref");
			// The category text is upper-cased and must equal a ResourceCategory constant name, or
			// valueOf throws IllegalArgumentException.
			String categoryName = ((String) item.get("res_category")).toUpperCase();

			ResourceCategory category = ResourceCategory.valueOf(categoryName);
			Resource res = create(ref, category);
			String alias = D.s(item.getString("res_alias"));
			// Entries are keyed by alias, so a repeated alias keeps only the last resource.
			resources.put(alias, res);
		}
		return resources;
	}

	private static Resource create(DynamicObject ref, ResourceCategory category) {
		// The referenced object's number becomes the resource name and its name becomes the title.
		long id = ref.getLong("id");
		String name = ref.getString("number");
		String title = ref.getString("name");
		Resource res = category.create(id, name, title);
		return res;
	}

}
