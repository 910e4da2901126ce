/*
 * Runs a configured microservice API from its cached definition, which supplies the input list,
 * enable flag and service coordinates. Calls arrive either as a map keyed by input field or as
 * positional arguments that are first named into such a map. Each call opens an invocation log,
 * runs the checks and the remote call inside a TraceStack task, and closes the log with the result
 * or the exception. After the checks pass, the map is turned back into a positional array in
 * input-definition order and dispatched by service type.
 */
package kd.isc.iscb.platform.core.api;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.cache.data.MicroServiceApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

public class MicroServiceApiDispatcher {
    private static final String ISC_APIC_MSERVICE = "isc_apic_mservice";

    /**
     * Map entry point: a success wraps the raw service result, and any exception from dispatch
     * becomes a failed result through IscApiResult.ex; the schema lookup runs outside the try, so
     * its failures propagate.
     */
    public static ApiResult execute(String apiNumber,String caller,Map<String, Object> data){
        MicroServiceApi cachedApi = MicroServiceApi.getSchema(apiNumber);
        try {
            Object result = execute(cachedApi,data,caller);
            return ApiResult.success(result);
        } catch (Exception e) {
            return IscApiResult.ex(e);
        }
    }

    /**
     * Args must match the definition's inputs one for one, since prepareParams names them by
     * position before the map-based overload runs.
     */
    public static Object execute(final MicroServiceApi cachedApi, final Object[] args,final String caller) {
        final Map<String, Object> params = prepareParams(cachedApi.getInputs(), args);
        return execute(cachedApi,params,caller);
    }

    public static Object execute(final MicroServiceApi cachedApi, final Map<String,Object> data,final String caller) {

        final DynamicObject api = cachedApi.getCfg();
        final DynamicObject log = IscApicUtil.invokeBegin(api, ISC_APIC_MSERVICE, caller, data);
        try {
            Object result;
            // When invokeBegin gives no log record, the trace is keyed by a number built from
            // service name, method and app id plus the config id; otherwise it is attached to that
            // log record.
            if (log == null) {
                result = TraceStack.run(TraceType.EXE_APIF, getNumber(cachedApi), api.getLong("id"), new TraceTask() {
                    public Object invoke() {
                        return invokeApi(caller,api,cachedApi,data);
                    }
                });
            } else {
                result = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    public Object invoke() {
                        return invokeApi(caller,api,cachedApi,data);
                    }
                });

            }
            IscApicUtil.invokeEnd(log, result,api);
            return result;
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e,api);
            throw e;
        }
    }

    private static String getNumber(MicroServiceApi api){
        return ISC_APIC_MSERVICE + "/" + api.getServiceName() + "." + api.getMethod() + "@" + api.getAppId();
    }

    /**
     * Checks run in a fixed order against the raw map, before any conversion: trace switch, enable
     * flag, caller, then inputs; a failure in any of them stops the call before the service is
     * invoked.
     */
    private static Object invokeApi(String caller,DynamicObject api, MicroServiceApi cachedApi, Map<String, Object> data) {
        TraceUtil.checkDisableTrace(api);
        checkApiEnable(api);
        IscApicUtil.checkCaller(api, ISC_APIC_MSERVICE, caller);
        CheckApiParamUtil.checkMsInput(api, data);
        Object[] params = getParams(cachedApi.getInputs(), data);
        Object result = invoke(cachedApi, params);
        return result;
    }

    /**
     * Names each argument by the input_field at the same index, e.g. inputs [name, age] with args
     * ["x", 3] give {name="x", age=3}; a count mismatch throws IllegalArgumentException.
     */
    private static Map<String, Object> prepareParams(DynamicObjectCollection inputs, final Object[] args) {
        if (inputs.size() != args.length) {
            throw new IllegalArgumentException("提供的微服务参数个数与定义不符，要求" + inputs.size() + "个，实际提供" + args.length + "个！");
        }
        Map<String, Object> params = new HashMap<String, Object>(inputs.size());
        for (int i = 0; i < inputs.size(); i++) {
            DynamicObject input = (DynamicObject) inputs.get(i);
            String key = input.getString("input_field");
            params.put(key,args[i]);
        }
        return params;
    }

    /**
     * Values are read by input_field in definition order, so a missing key yields null at that
     * position and extra map keys are dropped.
     */
    private static Object[] getParams(DynamicObjectCollection inputs, Map<String, Object> data) {
        Object[] values = new Object[inputs.size()];
        for (int i = 0; i < inputs.size(); i++) {
            DynamicObject object = (DynamicObject) inputs.get(i);
            String field = D.s(object.getString("input_field"));
            values[i] = castParams(data.get(field), D.s(object.getString("input_data_type")));
        }
        return values;
    }

    /**
     * Type names match case-sensitively: lower case for scalars, upper case for STRUCT, ENTRIES
     * and ARRAY. Null stays null and an unknown type returns the value unchanged; for "double" the
     * text is parsed, so "2.5" gives 2.5.
     */
    public static Object castParams(Object value, String dataType) {
        if (value == null) {
            return null;
        }
        switch (dataType) {
            case "string":
                return value.toString();
            case "boolean":
                return D.x(value);
            case "decimal":
            case "bigdecimal":
                return D.n(value);
            case "integer":
            case "int":
                return D.i(value);
            case "long":
                return D.l(value);
            case "datetime":
                return D.t(value);
            case "double":
                return Double.parseDouble(value.toString());
            case "STRUCT":
                return castMap(value);
            case "ENTRIES":
                return CollectionUtils.toList(value);
            case "ARRAY":
                return castArray(value);
        }
        return value;
    }

    private static Object castMap(Object value) {
        if (value instanceof Map) {
            return value;
        } else {
            throw new IllegalArgumentException("参数类型应为Map:{}，实际为：" + value);
        }
    }

    /**
     * A List is copied into an Object[] ([a, b] becomes {a, b}), an Object[] passes through,
     * anything else is rejected.
     */
    private static Object castArray(Object value) {
        if (value instanceof List) {
            return ((List) value).toArray();
        } else if (value instanceof Object[]) {
            return value;
        } else {
            throw new IllegalArgumentException("参数类型应为数组，实际为：" + value);
        }
    }

    /**
     * "bos" services are addressed by app id alone, "biz" and "isv" also need the cloud id, and
     * any other type is rejected.
     */
    private static Object invoke(final MicroServiceApi cachedApi, Object[] params) {
        String type = cachedApi.getServiceType();
        if ("bos".equals(type)) {
            return DispatchServiceHelper.invokeBOSService(cachedApi.getAppId(), cachedApi.getServiceName(), cachedApi.getMethod(), params);
        } else if ("biz".equals(type)) {
            return DispatchServiceHelper.invokeBizService(cachedApi.getCloudId(), cachedApi.getAppId(), cachedApi.getServiceName(), cachedApi.getMethod(), params);
        } else if ("isv".equals(type)) {
            return DispatchServiceHelper.invokeService(cachedApi.getCloudId(), cachedApi.getAppId(), cachedApi.getServiceName(), cachedApi.getMethod(), params);
        } else {
            throw new IllegalArgumentException("不支持的微服务类型：" + type);
        }
    }

    private static void checkApiEnable(DynamicObject api) {
        if (!api.getBoolean("enable")) {
            throw new IllegalArgumentException("微服务API："+api.getString("number")+"已禁用，禁止访问。");
        }
    }

}
