/*
 * Calls a target connection's service for one data record and turns the reply into the shape the
 * data-copy writers expect. callService runs three steps in order: an optional parameter script
 * rewrites the record into call parameters, the connection's factory invokes the service named by
 * the metadata's full_name, and an optional result script reshapes the reply. Both scripts are
 * compiled with the schema's custom functions. The result script can call further services through
 * a $service function bound to the same connection, metadata and proxy user. setResponse then
 * copies the reply's id and type back onto the record.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.trace.TraceStack;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.platform.core.util.CustomFunctionApplier;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.trace.TraceTask;

public class ServiceUtil {
    
    public static Object callService(ConnectionWrapper cn, DynamicObject meta, Map<String, Object> data, String proxy_user) {
        Map<String, Object> params = transformParams(data, meta);
        String service = meta.getString("full_name");
        Object result = innerCallService(cn, service, params, proxy_user);
        // The original record, not the transformed params, is passed on so the result script can
        // see both.
        Object resp = transformResult(cn, params, result, data, meta, proxy_user);
        return resp;
    }
    
    /**
     * Requires a non-null reply; a null one fails the record with a message naming the scheme from
     * getTaskInfo and asking for a Map with id and type.
     */
    public static void setResponse(Map<String, Object> data, Map<String, Object> resp, DataCopyConsumer param) {
        if(resp == null) {
            Pair<String, String> schema = param.getTaskInfo();
            String message = "数据集成方案“" + schema.getKey() + "（" + schema.getValue() + "）”的目标数据处理结果为空，不符合数据集成要求的规范，请返回Map对象，包含两项 {id : 单据ID, type : 处理类型}，其中“处理类型”取值为：INSERT,UPDATE,DELETE,NOP。";
            throw new IscBizException(message);
        }
        Object id = resp.get("id");
        if (id != null) {
            String targetPrimaryKey = param.getTargetPrimaryKey();
            // The id goes under the configured target primary key field when there is one,
            // otherwise under $id.
            if (targetPrimaryKey != null) {
                data.put(targetPrimaryKey, id);
            } else {
                data.put("$id", id);
            }
        }
        // A type string is converted by SaveDataType.valueOf, so it must match a constant name
        // such as INSERT or UPDATE; a missing type becomes UNKNOWN.
        String type = D.s(resp.get("type"));
        if (type != null) {
            data.put("$action", SaveDataType.valueOf(type));
        } else {
            data.put("$action", SaveDataType.UNKNOWN);
        }
    }
    
    public static Object innerCallService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxy_user) {
        Object result = cn.getFactory().callService(cn, service, params, proxy_user);
        return result;
    }
    
    //$service(service, data)
    private static Object createService(ConnectionWrapper cn, DynamicObject meta, String proxy_user) {
        return new ServiceInvoker(cn, meta, proxy_user);
    }
    
    private static Object transformResult(ConnectionWrapper cn, Map<String, Object> params, Object result, Map<String, Object> data, DynamicObject meta, String proxy_user) {
        // The tagged script in result_jst_tag takes precedence over result_jst; with neither, the
        // raw result is only wrapped by toMap.
        String script = D.s(meta.getString("result_jst_tag"));
        if (script == null) {
            script = D.s(meta.getString("result_jst"));
            if (script == null) {
                return toMap(result);
            }
        }
        // Later puts override earlier ones: result keys shadow record keys, and the $ names shadow
        // both; e.g. data {a:1} with result {a:2} gives a = 2 inside the script.
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.putAll(data);
        ctx.putAll(toMap(result));
        ctx.put("$service", createService(cn, meta, proxy_user));
        ctx.put("$data", data);
        ctx.put("$params", params);
        ctx.put("$result", result);
        ctx.put("invokeMicroService2", new MicroServiceInvoker2());
        return CustomFunctionApplier.compileWithCustomFunctions(script, meta.getPkValue(), "isc_metadata_schema", "function_entryentity").eval(ctx);
    }

    private static Map<String, Object> toMap(Object result) {
        // A null or non-Map result becomes the one-entry map {result: value}.
        if (result instanceof Map) {
            return (Map<String, Object>)result;
        }
        Map<String, Object> res = new HashMap<String, Object>();
        res.put("result", result);
        return res;
    }
    
    private static Map<String, Object> transformParams(Map<String, Object> data, DynamicObject meta) {
        String script = D.s(meta.getString("param_jst_tag"));
        if (script == null) {
            script = D.s(meta.getString("param_jst"));
            if (script == null) {
                // Without a script the caller's own map is returned, so the service receives the
                // record itself.
                return data;
            }
        }
        return (Map<String, Object>)CustomFunctionApplier.compileWithCustomFunctions(script, meta.getPkValue(), "isc_metadata_schema", "function_entryentity").eval(data);
    }

    private static final class ServiceInvoker implements NativeFunction {
        private final ConnectionWrapper cn;
        private final DynamicObject meta;
        private final String proxy_user;

        ServiceInvoker(ConnectionWrapper cn, DynamicObject meta, String proxy_user) {
            this.cn = cn;
            this.meta = meta;
            this.proxy_user = proxy_user;
        }
        @Override
        public Object call(ScriptContext ctx, Object[] args) {
            @SuppressWarnings("unchecked")
            final Map<String, Object> params = (Map<String, Object>)args[args.length == 1 ? 0 : 1];
            final String service = args.length == 1 ? meta.getString("full_name") : D.s(args[0]);
            return TraceStack.run(TraceType.EXE_RPC, service, 0, new TraceTask() {
                public Object invoke() {
                    return innerCallService(cn, service, params, proxy_user);
                }
            });
        }
        @Override
        public String name() {
            return "$service";
        }
    }
}
