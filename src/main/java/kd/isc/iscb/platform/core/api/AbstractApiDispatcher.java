/*
 * Base web-API entry point that routes a request to an ISC API definition found by its number.
 * doCustomService takes the API number from the URL and the caller from the query string. It holds
 * the web context on ScriptApiMeta while handleRequest runs and removes it afterwards.
 * handleRequest loads the definition from the subclass's entity and lets the subclass validate it.
 * It then invokes the schema the subclass supplies, inside a data-source connection pool, and
 * wraps single-output results into a map.
 */
package kd.isc.iscb.platform.core.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.dt.D;

public abstract class AbstractApiDispatcher implements IBillWebApiPlugin {

    /**
     * 调用方标识
     */
    private static final String CALLER = "caller";
    
    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        // 获取入参
        Map<String, Object> data = ctx.getData();
        // 获取http query参数
        Map<String, Object> query = ctx.getQueryString();
        String url = ctx.getRequestURL();
        // 获取最后一个 / 后的内容
        String apiNumber = url.substring(url.lastIndexOf('/') + 1);
        String caller = null;
        if (!CollectionUtils.isEmpty(query)) {
            // The caller stays null when the query string is empty or has no caller entry.
            caller = D.s(query.get(CALLER));
        }
        
        ScriptApiMeta.setWebContext(ctx);
        try {
            return handleRequest(apiNumber, caller, data);
        } finally {
            // Removed in finally, so the context is cleared even when handling throws.
            ScriptApiMeta.removeWebContext();
        }
    }
    
    public ApiResult handleRequest(String apiNumber, String caller, Map<String, Object> data) {
        
        DynamicObject metaApi = BusinessDataServiceHelper.loadSingle(getEntityNumber(), 
                "id,number,enable,record_log,not_publish", 
                new QFilter[] { new QFilter("number", "=", apiNumber) });
        ApiResult re = this.validateData(apiNumber, metaApi);
        // 验证失败
        if (!re.getSuccess()) {
            // A failed validation is returned unchanged, before any connection pool is opened.
            return re;
        }
        
        try {
            return dispatchService(apiNumber, caller, data);
        } catch (Exception e) {
            // Only failures during dispatch become an IscApiResult; exceptions from loading or
            // validation propagate to the caller.
            return IscApiResult.ex(e);
        }
    }
    
    private ApiResult dispatchService(String number, String caller, Map<String, Object> data) {
        DataSourceResource.createConnectionPool();
        try {
            IscApiMeta schema = getIscApiSchema(number);
            Object result = IscApicUtil.invoke(schema, data, caller);
            result = resultToMap(schema, result);
            return ApiResult.success(result);
        } finally {
            // Disposed in finally, so the pool opened at the start is released on every exit path.
            DataSourceResource.disposeConnectionPool();
        }
    }
    

    public static Object resultToMap(IscApiMeta schema, Object result) {
        // A non-map result with exactly one output field becomes {fieldName: result}, so 42 with
        // output total gives {total=42}. Maps, and results with any other field count, pass
        // unchanged.
        if (!(result instanceof Map) && 1 == schema.getOutputs().fieldCount()) {
            Map<String, Object> map = new HashMap<>(1);
            map.put(schema.getOutputs().getField(0).getName(), result);
            return map;
        }
        return result;
    }
    
    @Override
    public String getVersion() {
        return "1.1";
    }

    protected abstract String getEntityNumber();
    
    protected abstract IscApiMeta getIscApiSchema(String apiNumber);
    
    protected abstract ApiResult validateData(String apiNumber, DynamicObject metaApi);
}
