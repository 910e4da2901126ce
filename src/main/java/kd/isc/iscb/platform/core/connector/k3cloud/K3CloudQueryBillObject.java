/*
 * Holds one bill query and runs it. invoke packs FormId, FieldKeys and FilterString into a single
 * map and posts it to url through NetUtil.asyncHttpInvoke, using the cookie CookieCache holds for
 * the context's config. It then passes the raw reply to CheckResult, which is given the same
 * params and url, and returns what check yields as rows of field values.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.util.misc.NetUtil;

public class K3CloudQueryBillObject {

    private String entityFullName;
    private String url;
    private Object fieldKeys;
    private Object filterString;
    private K3CloudProxyContext ctx;

    public K3CloudQueryBillObject(K3CloudProxyContext ctx, String entityFullName, String url, Object fieldKeys, Object filterString){
        this.entityFullName = entityFullName;
        this.url = url;
        this.fieldKeys = fieldKeys;
        this.filterString = filterString;
        this.ctx = ctx;
    }

    public List<List<Object>> invoke(){
        Map<String, Object> param = new HashMap<>(3);
        param.put("FormId", entityFullName);
        param.put("FieldKeys", fieldKeys);
        param.put("FilterString", filterString);
        // The request carries a list with exactly one parameter map.
        List<Object> params = Collections.<Object>singletonList(param);
        List<List<Object>> billObject = (List)NetUtil.asyncHttpInvoke(this.url, K3CloudUtil.getRequestParams(params), CookieCache.get(ctx.getConfig()));
        CheckResult checkResult = new CheckResult(ctx,params,url);
        // Both casts here are unchecked, so the row type is assumed and not verified.
        return (List)checkResult.check(billObject);
    }
}
