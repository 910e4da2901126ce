/*
 * Backs the script function NotifyDataCopyEventHandler: it asks the connection factory to raise an
 * event for the named handler with the given parameter map, and always returns null, so scripts
 * get no value back.
 */
package kd.isc.iscb.platform.core.sf.func;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 通过连接触发指定的事件处理类
 *
 */
public class NotifyDataCopyEventHandler implements NativeFunction {

    @SuppressWarnings("unchecked")
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        ConnectionWrapper cn = (ConnectionWrapper) args[0];
        String handler = D.s(args[1]);
        Map<String, Object> params = (Map<String, Object>) args[2];
        cn.getFactory().raiseEvent(cn, handler, params);
        return null;
    }

    @Override
    public String name() {
        return "NotifyDataCopyEventHandler";
    }

}
