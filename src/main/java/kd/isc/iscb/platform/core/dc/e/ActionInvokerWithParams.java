/*
 * Script function registered as $action2. Like $action, it runs business actions on one record. It
 * also forwards a fifth argument of action parameters to the factory and returns a map of the
 * result id and type.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 带参数调用动作
 * 
 *
 */
public class ActionInvokerWithParams implements NativeFunction {

    private final ConnectionWrapper cn;
    private final String proxy_user;

    ActionInvokerWithParams(ConnectionWrapper cn, String proxy_user) {
        this.cn = cn;
        this.proxy_user = proxy_user;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        String entity = D.s(args[0]);
        List<String> actions = (List<String>) args[1];
        Map<String, Object> data = (Map<String, Object>) args[2];
        Map<String, List<String>> judgeFields = (Map<String, List<String>>) args[3];

        // The fifth argument holds action parameters, so a call with only four arguments fails
        // with an array index exception.
        Map<String, Object> params = (Map<String, Object>) args[4];

        Response response =
            cn.getFactory().doBizAction(cn, entity, data, judgeFields, actions, params, proxy_user);

        return convertResponseToMap(response);
    }

    /**
     * 将 Response 转换为 Map<String, Object>
     */
    private Map<String, Object> convertResponseToMap(Response response) {
        // Capacity 2 fits the two keys; the script sees only the target id and the save type.
        Map<String, Object> result = new HashMap<>(2);
        result.put("id", response.getId());
        result.put("type", response.getType());

        return result;
    }

    @Override
    public String name() {
        return "$action2";
    }

}
