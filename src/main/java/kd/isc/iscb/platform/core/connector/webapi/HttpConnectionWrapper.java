/*
 * Connection wrapper that adds a "$session" property. Reading it returns the cached login result
 * for this connection's configuration from SessionCache, which runs the factory's login script on
 * a cache miss. Every other property falls through to the base wrapper.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class HttpConnectionWrapper extends ConnectionWrapper {

    public HttpConnectionWrapper(WebApiConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
    }

    @Override
    public Object get(String property) {
        if ("$session".equals(property)) {
            return getSession();
        }
        return super.get(property);
    }

    private Object getSession() {
        try {
            WebApiConnectionFactory fac = (WebApiConnectionFactory) getFactory();
            Object session = SessionCache.getLoginInfo(getConfig(),
                fac.getLoginScript(),
                fac.getExtensions());
            return session;
        } catch (RuntimeException e) {
            throw rewriteAndReturn(e);
        }
    }
}
