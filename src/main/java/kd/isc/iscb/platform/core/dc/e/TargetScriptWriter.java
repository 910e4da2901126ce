/*
 * Writes each record by evaluating the configured target data script against a context that
 * exposes the record, the target connection, the filter parameters and a set of invoker functions.
 * The map the script returns goes to ServiceUtil.setResponse, which stores its id and action on
 * the record. The script's run time is recorded for the schema whether or not it throws. commit
 * does nothing and rollback reports false.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.BotpServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.consume.ConsumeUtil;
import kd.isc.iscb.platform.core.consume.IscConsumeInfo;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.s.ExecuteBatch;
import kd.isc.iscb.util.connector.s.ExecuteCall;
import kd.isc.iscb.util.connector.s.ExecuteUpdate;
import kd.isc.iscb.util.script.Script;

public class TargetScriptWriter extends AbstractWriter {

    private Script targetScript;
    
    public TargetScriptWriter(DataCopyConsumer param) {
        super(param);
        this.targetScript = param.getTargetDataScript();
    }

    @Override
    public void write(Map<String, Object> data) {
        // Preset to FAILED so the record stays failed if the script or setResponse throws.
        data.put("$action", SaveDataType.FAILED);
        Map<String, Object> ctx = prepareContext(data);
        long start = System.currentTimeMillis();
        Map<String, Object> result;
        try {
            result = (Map<String, Object>)targetScript.eval(ctx);
        } finally {
            String title = ConsumeUtil.innerGetTitle(((DataCopyParam)param).getSchema(), "target_script", "【目标数据处理脚本】："); 
            IscConsumeInfo.recordOnce(start, ((DataCopyParam)param).getSchema(), title);

        }
        // A null script result makes setResponse throw.
        ServiceUtil.setResponse(data, result, param);
    }
    
    /**
     * Script names: tar is the record, $tar the connection and params the filter parameters; the
     * rest are callable helpers, with $service, $action and $action2 bound to this record's proxy
     * user.
     */
    private Map<String, Object> prepareContext(Map<String, Object> data) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("tar", data);
        ConnectionWrapper cn = param.getTargetConnection();
        ctx.put("$tar", cn);
        ctx.put("params", param.getFilterParams());
        String proxy_user = param.getProxyUser(data);
        ctx.put("$service", new ServiceInvoker(cn, proxy_user));
        ctx.put("$action", new ActionInvoker(cn, proxy_user));
        ctx.put("$action2", new ActionInvokerWithParams(cn, proxy_user));
        ctx.put("invokeMicroService", new MicroServiceInvoker());
        ctx.put("IERP_BOTP", new BotpServiceInvoker());
        ctx.put("invokeMicroService2", new MicroServiceInvoker2());
        ctx.put("execute_update", new ExecuteUpdate(true));
        ctx.put("execute_call", new ExecuteCall());
        ctx.put("execute_batch", new ExecuteBatch());
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
        ctx.put("invoke_api", new InvokeAPI());
        return ctx;
    }
    
    @Override
    public void commit() {
    }

    @Override
    public boolean rollback(Throwable error) {
        return false;
    }

}
