/*
 * Entry point for running a WebAPI by number or by instance. Each call optionally writes a log
 * record before invoking, then after success or failure updates runtime counters, the log and
 * per-API statistics. The result is returned, and a failure is rethrown after this bookkeeping.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.apic.IscApiSetting;
import kd.isc.iscb.platform.core.apic.IscLogFactory;
import kd.isc.iscb.platform.core.apis.ApiInvokeStat;
import kd.isc.iscb.platform.core.dc.mq.MQUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * WebApi分发器
 */
public class WebApiDispatcher {

    private static final String ISC_APIC_WEBAPI = "isc_apic_webapi";

    public static Object execute(String apiNumber, Map<String, Object> data) {
        // The data map becomes the body; head and query get fresh mutable maps, because invoke
        // writes session and connection entries into them.
        return execute(apiNumber, data, new HashMap<String, Object>(), new HashMap<String, Object>());
    }

    public static Object execute(String apiNumber, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam) {
        // An unknown number throws here, before any log or counter is touched.
        WebApi cachedApi = WebApi.getByNumber(apiNumber);
        return execute(cachedApi, body, head, queryParam);
    }
    
    public static Object execute(WebApi webApi, Map<String, Object> data) {
        return execute(webApi, data, new HashMap<String, Object>(), new HashMap<String, Object>());
    }

    public static Object execute(WebApi webApi, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam) {
        DynamicObject cfg = webApi.getCfg();
        // 开始记录日志
        DynamicObject log = loggerBegin(cfg, body);

        try {
            Object invoke = webApi.invoke(body, head, queryParam);
            // 结束记录日志
            invokeEnd(log, invoke, cfg);
            return invoke;
        } catch (Throwable e) {
            invokeEnd(log, e, cfg);
            // Rethrowing a caught Throwable compiles without a throws clause because e is
            // effectively final and the try block can only throw unchecked exceptions.
            throw e;
        }
    }

    private static boolean needRecordLog(DynamicObject cfg) {
        return D.x(cfg.get("record_log"));
    }

    /**
     * Saved immediately with state "R", so a record exists while the call runs. The body is
     * serialised once and reused for both the digest and the raw text, which is cut to the
     * configured length; the server id is cut to 100 characters.
     */
    private static DynamicObject loggerBegin(DynamicObject cfg, Map<String, Object> body) {
        if (!needRecordLog(cfg)) {
            return null;
        }

        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_apic_log");
        log.set("id", IDService.get().genLongId());
        log.set("type", ISC_APIC_WEBAPI);
        log.set("api", cfg.getPkValue());
        log.set("start_time", new Timestamp(System.currentTimeMillis()));
        log.set("state", "R");

        // 解析消息摘要并记录
        String s = Json.toString(body);
        log.set("params", MQUtil.parseMsgDigest(s, D.s(cfg.get("in_digest"))));

        // 参数原文按配置长度截断
        log.set("params_tag", StringUtil.trim(s, IscApiSetting.getApiLogParamSize()));

        log.set("server", StringUtil.trim(NetUtil.getServerId(), 100));

        log.set("caller", RequestContext.get().getUserName());

        IscLogFactory.getLogService().saveLog(log);
        return log;
    }

    /**
     * result is either the returned value or the caught Throwable. Counters and statistics update
     * on every call; the log only when one was started.
     */
    private static void invokeEnd(DynamicObject log, Object result, DynamicObject apiObj) {

        refreshCounter(result);

        if (log != null) {
            IscLogFactory.getLogService().updateLog(log, result, apiObj);
        }

        refreshInvokeStat(apiObj, result);
    }

    /**
     * 刷新统计
     * 
     * @param apiObj
     * @param result
     */
    private static void refreshInvokeStat(DynamicObject apiObj, Object result) {
        // Failure is judged only by instanceof Throwable, so a Throwable returned as a normal
        // result also counts as failed.
        boolean failed = (result instanceof Throwable);
        ApiInvokeStat.createOrUpdateInvokeStat(apiObj, failed);
    }

    /**
     * 更新计数器
     * 
     * @param result
     */
    private static void refreshCounter(Object result) {
        IscRuntimeInfo info = IscRuntimeInfo.get();
        if (result instanceof Throwable) {
            info.incApiFailedCount();
        }
        // The total grows on every call; the failed count only when result is a Throwable.
        info.incApiTotalCount();
    }

}
