/*
 * Exposes integration-schema APIs (isc_apic_by_dc_schema) as one web endpoint. A request's
 * api_number query parameter selects an enabled API record from the cache. The call is logged
 * through IscApicUtil and run inside a trace, where the caller and the input are checked. It is
 * then dispatched by the record's type to a pull, transfer, push or execute on the record's schema
 * through DataCopyOpenApi, and the returned list of maps becomes the result. Loading the class
 * registers the dispatcher as an open_apiservice entry unless one already exists.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.schema.DcType;
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * @className IntegrateSchemaApiDispatcher
 * @desc api转发类
 **/
public class IntegrateSchemaApiDispatcher implements IBillWebApiPlugin {


    /**
     * 集成方案API转发
     */
    public static final String ISC_SCHEMA_API_SERVICE_URL = "/app/iscb/IntegrateSchemaApiDispatcher";

    private static final String NUMBER = "number";

    private static final String CALLER = "caller";


    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        // Without a query string there is no API number, so the request fails early. The body is
        // passed on unchanged, even when it is null.
        Map<String, Object> objectMap = ctx.getQueryString();
        if (objectMap == null) {
            return ApiResult.fail("URL参数不正确，需要包含API编码!");
        }
        String apiNumber = D.s(objectMap.get("api_number"));
        String caller = D.s(objectMap.get(CALLER));
        return handle(apiNumber, caller, ctx.getData());
    }

    public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
        Assert.notNull(apiNumber, "集成方案API编码不允许为空!");
        // Filtering on enable = "1" makes a disabled API look the same as a missing one: both get
        // the same failure message.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("isc_apic_by_dc_schema",
                new QFilter[]{new QFilter(NUMBER, "=", apiNumber).and(new QFilter("enable", "=", "1"))});
        if (object == null) {
            return ApiResult.fail("未找到可用的API，请确保API已经启用!");
        }
        // invokeBegin runs before the try, so an exception from it propagates instead of being
        // reported through invokeEnd.
        DynamicObject log = IscApicUtil.invokeBegin(object, "isc_apic_by_dc_schema", caller, data);
        List<Map<String, Object>> result;
        try {
            // Without a call log, the trace is keyed by entity/number and id (EXE_APIF); with a
            // log, the trace is bound to it (EXE_APIL).
            if (log == null) {
                result = (List<Map<String, Object>>) TraceStack.run(TraceType.EXE_APIF, "isc_apic_by_dc_schema/" + apiNumber, object.getLong("id"), new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, object);
                    }
                });
            } else {
                result = (List<Map<String, Object>>) TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, object);
                    }
                });
            }
            // The success result is built before invokeEnd. If invokeEnd throws, the catch calls
            // invokeEnd again with that exception.
            ApiResult apiResult = ApiResult.success(result);
            IscApicUtil.invokeEnd(log, result, object);
            return apiResult;
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, object);
            return IscApiResult.ex(e);
        }
    }

    private static List<Map<String, Object>> invokeApi(String caller, Map<String, Object> data, DynamicObject object) {
        // All three checks run inside the trace, so their failures become error results in handle.
        TraceUtil.checkDisableTrace(object);
        IscApicUtil.checkCaller(object, "isc_apic_by_dc_schema", caller);
        CheckApiParamUtil.checkDcInput(object, data);
        List<Map<String, Object>> result = dispatchService(data, object);
        return result;
    }

    private static List<Map<String, Object>> dispatchService(Map<String, Object> params, DynamicObject object) {
        String schema = object.getString("schema.number");
        String type = object.getString("type");
        boolean ignoreError = D.x(object.get("ignore_error"));
        // A max_count read as 0 falls back to 1000, which is passed to PULL and EXECUTE.
        int maxCount = D.i(object.get("max_count"));
        if (0 == maxCount) {
            maxCount = 1000;
        }
        // type must be a DcType constant name, since an unknown name makes valueOf throw
        // IllegalArgumentException before any branch is taken. PULL and EXECUTE take the whole
        // parameter map, while TRANSFER and PUSH take only its "data" entry as a list. TRANSFER
        // does not receive ignore_error.
        if (DcType.PULL == DcType.valueOf(type)) {
            return DataCopyOpenApi.pullBySchema(schema, params, maxCount, ignoreError);
        } else if (DcType.TRANSFER == DcType.valueOf(type)) {
            List<Map<String, Object>> data = CollectionUtils.toList(params.get("data"));
            return DataCopyOpenApi.transferBySchema(schema, data);
        } else if (DcType.PUSH == DcType.valueOf(type)) {
            List<Map<String, Object>> data = CollectionUtils.toList(params.get("data"));
            return DataCopyOpenApi.pushBySchema(schema, data, ignoreError);
        } else if (DcType.EXECUTE == DcType.valueOf(type)) {
            return DataCopyOpenApi.executeBySchema(schema, params, maxCount, ignoreError);
        } else {
            throw new UnsupportedOperationException("未识别api接口：" + type);
        }
    }

    @Override
    public String getVersion() {
        return "1.1";
    }

    /**
     * This is declared above the static block because static initializers run in textual order, so
     * the logger is set before registration can fail.
     */
    private static final Log logger = LogFactory.getLog(IntegrateSchemaApiDispatcher.class);

    static {
        try {
            registerApiService();
        } catch (Exception e) {
            logger.warn("init integrate schema api dispatcher failed.");
        }
    }

    public static void registerApiService() {
        // Creation is skipped when a service with this number exists, so repeated class loads
        // write at most once.
        QFilter filter = new QFilter("number", "=", "IntegrateSchemaApiDispatcher");
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[]{filter});
        if (svc != null) {
            return;
        }
        svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        svc.set("number", "IntegrateSchemaApiDispatcher");
        svc.set("name", "集成方案API转发");
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", Integer.valueOf(2));
        svc.set("enable", Integer.valueOf(1));
        svc.set("status", "C");
        // The URL format and the plugin class name connect the registered service to this class.
        svc.set("urlformat",ISC_SCHEMA_API_SERVICE_URL);
        svc.set("reqtype", Integer.valueOf(0));
        svc.set("httpmethod", Integer.valueOf(1));
        svc.set("contenttype", Integer.valueOf(0));
        svc.set("creator", Integer.valueOf(1));
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));
        String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"kd.isc.iscb.platform.core.api.IntegrateSchemaApiDispatcher\",\"Enabled\":true,\"rowKey\":null}]";
        svc.set("plugin", plugin);
        ExecutionData.execute(svc, "save");
    }
}
