/*
 * Exposes value-conversion APIs (isc_apic_by_vc) as one web endpoint. The vc_api_num query
 * parameter selects an API record, which must exist and be enabled. The call is logged through
 * IscApicUtil and run inside a trace, where the caller is checked and the body's "value" entry is
 * mapped through the record's value conversion rule. The mapped value is returned as the success
 * data.
 */
package kd.isc.iscb.platform.core.api;

import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.cache.data.ValueConversionRuleApiObj;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * @className IntegrateVcApiDispatcher
 * @desc api转发类
 **/
public class IntegrateVcApiDispatcher implements IBillWebApiPlugin {

    /**
     * 值转换api实体名称
     */
    private static final String ENTITY_ISC_APIC_BY_VC = "isc_apic_by_vc";

    /**
     * 请求URL参数，值转换API编码名称
     */
    private static final String VC_API_NAME = "vc_api_num";

    /**
     * 请求URL参数，调用方编码名称
     */
    private static final String CALLER = "caller";

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        return null;
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        // A missing query string fails early, and the body is passed on unchanged.
        Map<String, Object> objectMap = ctx.getQueryString();
        if (objectMap == null) {
            return ApiResult.fail("URL参数不正确，需要包含API编码!");
        }
        String apiNumber = D.s(objectMap.get(VC_API_NAME));
        String caller = D.s(objectMap.get(CALLER));
        return handle(apiNumber, caller, ctx.getData());
    }

    public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
        // Each precondition here returns a failure result instead of throwing.
        if (apiNumber == null) {
            return ApiResult.fail(VC_API_NAME + "不能为空");
        }
        DynamicObject vcApi = ValueConversionRuleApiObj.getByFilter(new QFilter("number", "=", apiNumber));
        if (vcApi == null) {
            return ApiResult.fail(apiNumber + " 值转换API不存在");
        }
        // The enable flag is compared to the string "1", so any other value, including null,
        // counts as disabled.
        if (!"1".equals(vcApi.get("enable"))) {
            return ApiResult.fail(apiNumber + " 值转换API已禁用，禁止访问");
        }
        // invokeBegin sits outside the try, so its exceptions propagate. A null log selects the
        // EXE_APIF trace keyed by entity/number and id; a non-null log selects the EXE_APIL trace
        // bound to that log.
        DynamicObject log = IscApicUtil.invokeBegin(vcApi, ENTITY_ISC_APIC_BY_VC, caller, data);
        try {
            Object result;
            if (log == null) {
                result = TraceStack.run(TraceType.EXE_APIF, "isc_apic_by_vc/" + apiNumber, vcApi.getLong("id"), new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, vcApi);
                    }
                });
            } else {
                result = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, vcApi);
                    }
                });
            }
            ApiResult apiResult = ApiResult.success(result);
            IscApicUtil.invokeEnd(log, result, vcApi);
            return apiResult;
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, vcApi);
            return IscApiResult.ex(e);
        }
    }

    private static Object invokeApi(String caller, Map<String, Object> data, DynamicObject vcApi) {
        // The trace-disable and caller checks run inside the trace, so their failures come back
        // through handle's catch as error results.
        TraceUtil.checkDisableTrace(vcApi);
        IscApicUtil.checkCaller(vcApi, "isc_apic_by_vc", caller);
        String vcNum = vcApi.getString("value_conver_rule.number");
        // Only the body's "value" entry is used, converted with D.s, and the rule is named by the
        // record's value_conver_rule.number.
        return DataCopyOpenApi.innerFindMappingValue(vcNum, D.s(data.get("value")));
    }

    @Override
    public String getVersion() {
        return "1.1";
    }
}
