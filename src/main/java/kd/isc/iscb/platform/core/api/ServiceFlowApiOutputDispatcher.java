/*
 * Serves a web API that reports a service flow process instance's state along with its most recent
 * log records. doCustomService checks the request data first and then calls handle. handle reads
 * id and limit, gets the state map from ServiceFlowHelper and adds a log list to it under "log".
 * getLogList builds that list by querying isc_sf_proc_log primary keys for the instance, newest
 * first, then loading those rows and converting each one to a map.
 */
package kd.isc.iscb.platform.core.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.sf.ServiceFlowHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

public class ServiceFlowApiOutputDispatcher implements IBillWebApiPlugin {
    /**
     * Any exception while reading state or logs becomes an error result through IscApiResult.ex
     * instead of propagating. The state map returned by ServiceFlowHelper is changed in place by
     * adding the log key.
     */
    public static ApiResult handle(Map<String, Object> data) {
        try {
            final long procInstId = D.l(data.get("id"));
            final int limit = D.i(data.get("limit"));
            Map<String, Object> res = ServiceFlowHelper.getState(procInstId);
            Map<String, Object> log = queryServiceFlowLogs(procInstId, limit);
            res.put("log", log.get("log"));
            return ApiResult.success(res);
        } catch (Exception ex) {
            return IscApiResult.ex(ex);
        }
    }

    public static Map<String, Object> queryServiceFlowLogs(long procInstId, int limit) {
        Map<String, Object> result = new HashMap<>(1);
        List<Map<String, Object>> list = getLogList(procInstId, limit);
        result.put("log", list);
        return result;
    }

    private static List<Map<String, Object>> getLogList(long procInstId, int limit) {
        QFilter filter = new QFilter("proc_inst", "=", procInstId);
        // The row count is clamped to 1..100: a limit of 0 or -5 fetches 1 row, 20 fetches 20 and
        // 250 fetches 100.
        List<Object> pks = QueryServiceHelper.queryPrimaryKeys("isc_sf_proc_log", new QFilter[]{filter},
                "created_time desc", limit <= 0 ? 1 : Math.min(limit, 100));
        List<Map<String, Object>> list = new ArrayList<>();
        // Loading is skipped when no keys match, so an instance with no logs gets an empty list.
        if (!pks.isEmpty()) {
            DynamicObject[] logs = BusinessDataServiceHelper.load(pks.toArray(), EntityMetadataCache.getDataEntityType("isc_sf_proc_log"));
            for (DynamicObject log : logs) {
                list.add(DynamicObjectUtil.object2Map(log));
            }
        }
        return list;
    }

    @Override
    public String getVersion() {
        return "1.1";
    }

    @Override
    public ApiResult doCustomService(WebApiContext webApiContext) {
        Map<String, Object> data = webApiContext.getData();
        // Both checks throw IllegalArgumentException before handle runs, so these failures escape
        // handle's error conversion and reach the caller.
        checkDataEmpty(data);
        checkIdExisted(data);

        return handle(data);
    }

    public void checkDataEmpty(Map<String, Object> data) {
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("输入参数不能为空。");
        }
    }

    private void checkIdExisted(Map<String, Object> data) {
        if (data.get("id") == null) {
            throw new IllegalArgumentException("不正确的参数名，参数名必须包含id。");
        }
    }
}
