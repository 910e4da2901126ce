/*
 * Script function that ignores its arguments and returns a new map with user, language,
 * organization and trace fields copied from the current RequestContext.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.isc.iscb.util.script.core.NativeFunction;

public class GetContext implements NativeFunction {
    @Override
    public String name() {
        return "GetContext";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // A fresh map is built on each call, so editing it changes no RequestContext field.
        RequestContext rctx = RequestContext.get();
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("userId", rctx.getUserId());
        data.put("userAgent", rctx.getUserAgent());
        data.put("userName", rctx.getUserName());
        data.put("userOpenId", rctx.getUserOpenId());
        data.put("userType", rctx.getUserType());
        data.put("uid", rctx.getUid());
        data.put("lang", rctx.getLang());
        data.put("loginOrg", rctx.getLoginOrg());
        data.put("orgId", rctx.getOrgId());
        data.put("traceId", rctx.getTraceId());
        return data;
    }
}
