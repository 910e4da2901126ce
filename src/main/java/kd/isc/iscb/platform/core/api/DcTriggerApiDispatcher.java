/*
 * Exposes data-copy trigger APIs as one web endpoint. A request names an isc_apic_by_dc_trigger
 * record by number, and that record is loaded, checked for being enabled, logged through
 * IscApicUtil and run inside a trace. The record's execution_type and syn flag choose between
 * running the trigger with the request body and pushing the body's "data" list, each either
 * synchronously or asynchronously through DataCopyOpenApi. Loading the class registers the
 * dispatcher as an open_apiservice entry unless one with its number already exists.
 */
package kd.isc.iscb.platform.core.api;

import java.sql.Timestamp;
import java.util.HashMap;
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
import kd.isc.iscb.platform.core.connector.self.ExecutionData;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.trace.TraceUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * @className DcTriggerApiDispatcher
 * @desc 启动方案API转发类
 **/
public class DcTriggerApiDispatcher implements IBillWebApiPlugin {

    private static final Log LOG = LogFactory.getLog(DcTriggerApiDispatcher.class);
    private static final String API_NUMBER = "apiNumber";

    private static final String EXECUTION_TYPE = "execution_type";
    private static final String CALLER = "caller";
    public static final String DC_TRIGGER_API_DISPATCHER = "/app/iscb/DcTriggerApiDispatcher";

    static {
        try {
            registerApiService();
        } catch (Exception e) {
            LOG.warn("init integrate object api dispatcher failed.");
        }
    }

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        Map<String, Object> data = ctx.getData();
        Map<String, Object> query = ctx.getQueryString();
        // A null body or query is replaced by an empty map, so the lookups below cannot fail on
        // null. A missing apiNumber then stops at the assertion in handle.
        if (data == null) {
            data = new HashMap<String, Object>(1);
        }
        if (query == null) {
            query = new HashMap<String, Object>(1);
        }
        String caller = D.s(query.get(CALLER));
        String apiNumber = D.s(query.get("apiNumber"));
        return handle(apiNumber, caller, data);
    }

    /**
     * The record is loaded twice: first only its id by number, then the full record by id for the
     * enable flag, execution settings and trigger fields. These assertions sit outside the try, so
     * a missing number, an unknown API or a disabled API is thrown to the caller instead of
     * becoming an error result.
     */
    public static ApiResult handle(String apiNumber, String caller, Map<String, Object> data) {
        Assert.notNull(apiNumber, "apiNumber不能为空");
        DynamicObject apiId = BusinessDataServiceHelper.loadSingle("isc_apic_by_dc_trigger", "id, auth_required", new QFilter[]{new QFilter("number", "=", apiNumber)});
        Assert.notNull(apiId, apiNumber + " 启动方案API不存在");
        DynamicObject api = BusinessDataServiceHelper.loadSingle(apiId.get("id"), "isc_apic_by_dc_trigger");
        Assert.isTrue("1".equals(api.get("enable")), apiNumber + " 启动方案API已禁用，禁止访问");
        DynamicObject log = null;
        // If invokeBegin throws, log is still null, and the catch passes that null to invokeEnd
        // with the exception.
        try {
            log = IscApicUtil.invokeBegin(api, "isc_apic_by_dc_trigger", caller, data);
            Object returnData;
            // Without a call log, the trace is keyed by entity/number and API id (EXE_APIF); with
            // a log, it is bound to that log (EXE_APIL). Both branches run the same invokeApi.
            if (log == null) {
                returnData = TraceStack.run(TraceType.EXE_APIF, "isc_apic_by_dc_trigger/" + apiNumber, api.getLong("id"), new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, apiId, api);
                    }
                });
            } else {
                returnData = TraceStack.run(TraceType.EXE_APIL, log, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return invokeApi(caller, data, apiId, api);
                    }
                });
            }
            IscApicUtil.invokeEnd(log, returnData, api);
            return ApiResult.success(returnData) ;
        } catch (Exception e) {
            IscApicUtil.invokeEnd(log, e, api);
            return IscApiResult.ex(e);
        }
    }

    private static Object invokeApi(String caller, Map<String, Object> data, DynamicObject apiId, DynamicObject api) {
        // The trace-disable, caller and input checks run inside the trace, so their exceptions
        // reach handle's catch and return as error results.
        TraceUtil.checkDisableTrace(api);
        IscApicUtil.checkCaller(api, "isc_apic_by_dc_trigger", caller);
        CheckApiParamUtil.checkTriggerInput(api, data);
        String type = api.getString(EXECUTION_TYPE);
        boolean syn = api.getBoolean("syn");
        Object returnData;
        if ("EXECUTE".equals(type)) {
            // EXECUTE: a synchronous run goes by trigger number, an asynchronous one by trigger
            // id, and both take the whole body.
            returnData = syn ? DataCopyOpenApi.syncExecute(api.getString("trigger.number"), data) : DataCopyOpenApi.doCopyByTriggerId(api.get("trigger_id"), data, null, null);
        } else if ("PUSH".equals(type)) {
            // PUSH sends only the body's "data" entry as a list, again by trigger number or
            // trigger id depending on syn.
            List dataList = CollectionUtils.toList(data.get("data"));
            returnData = syn ? DataCopyOpenApi.syncExecuteByPushData(api.getString("trigger.number"), dataList) : DataCopyOpenApi.start(api.getLong("trigger_id"), dataList);
        } else {
            throw new IllegalArgumentException(type + " 不支持的执行方式");
        }
        return returnData;
    }

    public static void registerApiService() {
        // If a service with this number already exists, nothing is written, so repeated class
        // loads don't create duplicates.
        QFilter filter = new QFilter("number", "=", "DcTriggerApiDispatcher");
        DynamicObject svc = BusinessDataServiceHelper.loadSingle("open_apiservice", "id", new QFilter[]{filter});
        if (svc != null) {
            return;
        }
        svc = BusinessDataServiceHelper.newDynamicObject("open_apiservice");
        svc.set("number", "DcTriggerApiDispatcher");
        svc.set("name", "启动方案API转发");
        svc.set("appid", "TV3/VDJ86RC");
        svc.set("apiservicetype", Integer.valueOf(2));
        svc.set("enable", Integer.valueOf(1));
        svc.set("status", "C");
        // The URL format and the plugin class name below tie the registered service to this
        // class's endpoint.
        svc.set("urlformat", DC_TRIGGER_API_DISPATCHER);
        svc.set("reqtype", Integer.valueOf(0));
        svc.set("httpmethod", Integer.valueOf(1));
        svc.set("contenttype", Integer.valueOf(0));
        svc.set("creator", Integer.valueOf(1));
        svc.set("createtime", new Timestamp(System.currentTimeMillis()));
        String plugin = "[{\"Type\":0,\"_Type_\":\"Plugin\",\"ClassName\":\"kd.isc.iscb.platform.core.api.DcTriggerApiDispatcher\",\"Enabled\":true,\"rowKey\":null}]";
        svc.set("plugin", plugin);
        ExecutionData.execute(svc, "save");
    }

    @Override
    public String getVersion() {
        return "1.1";
    }
}
