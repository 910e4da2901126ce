/*
 * Routes open-API and microservice web calls to an ApiClassify handler chosen from the request
 * URL. Both entry points run the same routing inside a trace that differs only in its caller type.
 * The routing passes the API number, the caller query parameter and the request body to the
 * handler, and any exception becomes an error result.
 */
package kd.isc.iscb.platform.core.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.IBillWebApiPlugin;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.api.WebApiContext;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.trace.Caller;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceTask;

/**
 * @className CommonApiDispatcher
 * @desc open api转发类
 **/
public class CommonApiDispatcher implements IBillWebApiPlugin {

    private static final String CALLER = "caller";

    @Override
    public ApiResult doCustomService(WebApiContext ctx) {
        // The OpenAPI caller tag is the only difference from doMicroService, which shares the
        // routing below.
        return (ApiResult) TraceStack.trace(Caller.OpenAPI, new TraceTask() {

            @Override
            public Object invoke() {
                return callIscApi(ctx);
            }
        });
    }


    @Override
    public ApiResult doMicroService(WebApiContext ctx) {
        return (ApiResult) TraceStack.trace(Caller.MicroSVC, new TraceTask() {

            @Override
            public Object invoke() {
                return callIscApi(ctx);
            }
        });
    }


    private ApiResult callIscApi(WebApiContext ctx) {
        try {
            // The last path segment is split at its first underscore: for a segment "abc_x_1" the
            // prefix is "abc" and the API number is "x_1".
            String prefixNumber = ctx.getRequestURL().substring(ctx.getRequestURL().lastIndexOf('/') + 1);
            Assert.isTrue(prefixNumber.contains("_"), "非法的请求URL: " + ctx.getRequestURL());
            String prefix = prefixNumber.substring(0, prefixNumber.indexOf('_'));
            String apiNumber = prefixNumber.substring(prefixNumber.indexOf('_') + 1);
            Map<String, Object> query = ctx.getQueryString();
            String caller = D.s(query.get(CALLER));
            Map<String, Object> data = ctx.getData();
            // A missing body becomes an empty map, so handlers always receive a map.
            if (data == null) {
                data = new HashMap<String, Object>(16);
            }
            // The web context is published for script APIs only while the handler runs, and the
            // finally block clears it even when the handler throws.
            ScriptApiMeta.setWebContext(ctx);
            try {
                // The prefix is upper-cased to match an ApiClassify constant name. An unknown
                // prefix makes valueOf throw, and the outer catch returns that as an error result.
                return ApiClassify.valueOf(prefix.toUpperCase()).handle(apiNumber, caller, data);
            } finally {
                ScriptApiMeta.removeWebContext();
            }
        } catch (Exception e) {
            return IscApiResult.ex(e);
        }

    }


    @Override
    public String getVersion() {
        return "1.1";
    }
}
