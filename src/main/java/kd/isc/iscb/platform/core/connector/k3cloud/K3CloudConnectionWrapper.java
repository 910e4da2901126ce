/*
 * Answers the "$session" property with a session from K3ApiCookieCache, logging in through the
 * factory's login script when none is valid. All other properties come from ConnectionWrapper.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class K3CloudConnectionWrapper extends ConnectionWrapper {

    public K3CloudConnectionWrapper(K3CloudProxyConnectFactory factory, DynamicObject cfg) {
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
            K3CloudProxyConnectFactory fac = (K3CloudProxyConnectFactory) getFactory();
            Object session = K3ApiCookieCache.get(getConfig(), fac.getLoginScript());
            return session;
        } catch (RuntimeException e) {
            // The exception from rewriteAndReturn is thrown, so a failed login surfaces through
            // the base class's handling.
            throw rewriteAndReturn(e);
        }
    }

}
