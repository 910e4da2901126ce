/*
 * Holds one API target for an event trigger: its type, API id, caller and compiled format script,
 * and runs that script. invoke exposes the type's generated function and the incoming data as
 * $data to the script. This runs inside a data-source connection pool that is opened for the call
 * and disposed afterwards.
 */
package kd.isc.iscb.platform.core.api;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ApiInfo {

    static {
        // Registers the script functions before any constructor compiles a script.
        Functions.init();
    }

    private final ApiType apiType;

    private final long callerId;

    private String callerNumber;

    private final long apiId;

    private Script script;

    public ApiInfo(String metaNumber, long apiId, long callerId, String script) {
        this.apiType = ApiType.getType(metaNumber);
        this.apiId = apiId;
        this.callerId = callerId;

        // The caller number is looked up only for positive ids; otherwise it stays null.
        if (callerId > 0) {
            DynamicObject caller = BusinessDataServiceHelper.loadSingle(callerId, "isc_apic_caller");
            this.callerNumber = caller.getString("number");
        }

        if (script != null) {
            this.script = Script.compile(script);
        }
    }

    public Script getScript() {
        return script;
    }

    public ApiType getApiType() {
        return apiType;
    }

    public long getCallerId() {
        return callerId;
    }

    public String getCallerNumber() {
        return callerNumber;
    }

    public long getApiId() {
        return apiId;
    }

    public Object invoke(Object data) {
        DataSourceResource.createConnectionPool();
        try {
            Map<String, Object> ctx = new HashMap<>();
            NativeFunction func = this.apiType.generateFunc(this);

            // The function is bound under its own name, so the script calls it by that name, and
            // $data holds the raw trigger payload.
            ctx.put(func.name(), func);
            ctx.put("$data", data);
            return script.eval(ctx);
        } finally {
            // Disposed in finally, so the pool is released even when evaluation throws.
            DataSourceResource.disposeConnectionPool();
        }
    }

}
