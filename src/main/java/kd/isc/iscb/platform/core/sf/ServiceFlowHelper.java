/*
 * Starts, runs, inspects, retries and terminates service flows, found either by flow number or by
 * process instance id. The entry points resolve a number through ServiceFlow.getSchema and pass it
 * through checkFlow. They then build a positional input array that matches the released flow's
 * input variables and hand it to ServiceFlowEngine. The start methods return only the new instance
 * id. execute instead runs the flow synchronously inside a data source connection pool, which it
 * opens before the run and disposes after it, and maps the positional results back to output
 * variable names. Every method is static, and the class holds only constant fields.
 */
package kd.isc.iscb.platform.core.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.Assert;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

public class ServiceFlowHelper {
    private static final String FIELD_STATE = "state";
    private static final String ISC_SF_PROC_INST = "isc_sf_proc_inst";
    private static final String MODE_MESSAGE = "MESSAGE";
    private static final String MODE_EVENT = "EVENT";
    private static final String FIELD_INIT_MODE = "init_mode";
    private static final String FIELD_NUMBER = "number";
    private static final String FIELD_NAME = "name";
    private static final String FIELD_ENABLE = "enable";
    private static final String ID = "id";

    /**
     * Releases by the id of the flow record taken from the schema, not by its released flow id. An
     * unknown number raises IllegalArgumentException before anything is released.
     */
    public static void release(String number) {
        ServiceFlow flow = ServiceFlow.getSchema(number);
        if (flow == null) {
            throw new IllegalArgumentException("编码为“" + number + "”的服务流程不存在。");
        }
        ServiceFlowReleaser.releaseDefine(flow.getFlow().getLong(ID));
    }


    /**
     * Inputs are positional and passed as literal values, never evaluated as expressions. Their
     * count must equal the released flow's input variable count unless that flow declares none.
     */
    public static long start(String number, List<Object> inputs) {
        long releasedFlowId = findReleasedFlow(number);
        return start(releasedFlowId, inputs, false);
    }


    /**
     * Delegates with an empty list. This succeeds only when the released flow declares no input
     * variables; otherwise the count check in simpleCreateAndStart rejects it.
     */
    public static long start(String number) {
        return start(number, Collections.<Object>emptyList());
    }


    public static long start(String number, Map<String, Object> params) {
        long releasedFlowId = findReleasedFlow(number);
        return start(releasedFlowId, params);
    }


    /**
     * Checks run in order: missing schema, then enable and init mode, then release state. A
     * released flow id of 0 means the schema has no released version, so starting is refused.
     */
    private static long findReleasedFlow(String number) {
        ServiceFlow schema = ServiceFlow.getSchema(number);
        if (schema == null) {
            throw new IllegalArgumentException("编码为“" + number + "”的服务流程不存在。");
        }
        // check flow
        checkFlow(schema.getFlow());
        long releasedFlowId = schema.getReleasedFlowId();
        if (releasedFlowId == 0L) {
            throw new IllegalArgumentException("编码为“" + number + "”的服务流程未发布。");
        }
        return releasedFlowId;
    }


    /**
     * Builds the positional list in the released flow's variable declaration order. For example,
     * variables [a, b] and params {b=2, a=1, c=3} give [1, 2], and c is ignored. A key mapped to
     * null counts as filled because only containsKey is tested.
     */
    private static long start(long releasedId, Map<String, Object> params) {
        List<? extends Variable> variables = ServiceFlowParser.getFlow(releasedId).getInputVariables();
        List<Object> inputs = new ArrayList<Object>(variables.size());
        for (Variable variable : variables) {
            String name = variable.getName();
            if (!params.containsKey(name)) {
                throw new IllegalArgumentException("服务流程输入变量[" + name + "]未填写。");
            }
            inputs.add(params.get(name));
        }
        return start(releasedId, inputs, false);
    }

    /**
     * A non-positive id is treated as unreleased. When the flow declares no input variables, any
     * supplied inputs are discarded and an empty array is used. When isExpr is true, each input is
     * evaluated as a script and no count check is made here.
     */
    public static long start(long releasedId, List<Object> inputs, boolean isExpr) {
        if (releasedId > 0L) {
            List<? extends Variable> variables = ServiceFlowParser.getFlow(releasedId).getInputVariables();
            if (variables.isEmpty()) {
                return ServiceFlowEngine.createAndStart(releasedId, new Object[0]);
            }
            if (isExpr) {
                return ServiceFlowEngine.createAndStart(releasedId, parseExpr(inputs));
            }
            return simpleCreateAndStart(inputs.toArray(), releasedId, variables);
        } else {
            throw new IllegalArgumentException("所选流程未发布。");
        }
    }

    /**
     * The null check and the length check both name the expected count from the variable list. For
     * example, two variables with three inputs fail with "应填写2个参数".
     */
    private static long simpleCreateAndStart(Object[] inputs, long releasedId, List<? extends Variable> variables) {
        int size = variables.size();
        if (inputs == null) {
            throw new IllegalArgumentException("服务流程输入变量赋值为空，应填写" + size + "个参数。");
        } else if (inputs.length != size) {
            throw new IllegalArgumentException("服务流程输入变量值个数不匹配，应填写" + size + "个参数。");
        } else {
            return ServiceFlowEngine.createAndStart(releasedId, inputs);
        }
    }


    /**
     * Rejects a flow whose enable field fails the D.x test, and any flow whose init_mode is EVENT
     * or MESSAGE. Every other mode value, including null, passes. The disabled message quotes the
     * flow's name and number.
     */
    private static void checkFlow(DynamicObject flow) {
        if (!D.x(flow.get(FIELD_ENABLE))) {
            String name = flow.getString(FIELD_NAME);
            String number = flow.getString(FIELD_NUMBER);
            throw new IscBizException("服务流程'" + name + "（" + number + "）'未启用，请到集成云服务流程列表启用本流程。");
        }

        String mode = flow.getString(FIELD_INIT_MODE);
        if (MODE_EVENT.equals(mode))
            throw new IscBizException("不能启动[事件触发]类型的服务流程!");
        if (MODE_MESSAGE.equals(mode))
            throw new IscBizException("不能启动[消息触发]类型的服务流程!");
    }

    /**
     * Each element is converted with D.s, then compiled and evaluated as a simple script in list
     * order, so result positions match input positions. A null list fails the Assert first.
     */
    private static Object[] parseExpr(List<Object> expressions) {
        Assert.notNull(expressions, "表达式不能为空。");
        Object[] values = new Object[expressions.size()];
        for (int i = 0; i < expressions.size(); i++) {
            String expr = D.s(expressions.get(i));
            values[i] = Script.compileSimpleScript(expr).eval();
        }
        return values;
    }

    /**
     * Loads only number, state, flow and context_tag, and returns id, number, state and output in
     * that insertion order. An id of 0 is rejected before any load.
     */
    public static Map<String, Object> getState(long id) {
        if (D.l(id) == 0L) {
            throw createIllegalArgException();
        }
        String sel = "number, state, flow, context_tag";
        DynamicObject inst = BusinessDataServiceHelper.loadSingle(Long.valueOf(id), ISC_SF_PROC_INST, sel);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("id", id);
        result.put(FIELD_NUMBER, inst.getString(FIELD_NUMBER));
        result.put(FIELD_STATE, inst.getString(FIELD_STATE));
        Map<String, Object> output = getOutputValues(inst);
        result.put("output", output);
        return result;
    }

    private static Map<String, Object> getOutputValues(DynamicObject inst) {
        Map<String, Object> output;
        // An instance still in the Created state gets an empty output map without its runtime
        // being loaded.
        if (ProcessState.Created.name().equals(inst.getString(FIELD_STATE))) {
            return Collections.emptyMap();
        }
        long procInstId = inst.getLong("id");
        // Otherwise the runtime is loaded by instance id, and each declared output variable is
        // read from it by name, keeping declaration order. A flow with no output variables yields
        // an empty map.
        FlowRuntime runtime = ProcessRuntime.loadRuntime(procInstId);
        List<? extends Variable> variables = runtime.getFlow().getOutputVariables();
        if (CollectionUtils.isEmpty(variables)) {
            return Collections.emptyMap();
        }
        output = new LinkedHashMap<String, Object>(variables.size());
        for (Variable variable : variables) {
            String name = variable.getName();
            output.put(name, runtime.get(name));
        }
        return output;
    }

    /**
     * Only a positive id is passed on; zero or a negative id raises IllegalArgumentException. The
     * boolean returned is whatever ServiceFlowEngine.resume reports.
     */
    public static boolean retry(long instId) {
        if (D.l(instId) > 0L) {
            return ServiceFlowEngine.resume(instId);
        }
        throw createIllegalArgException();
    }


    /**
     * Follows the same guard as retry: a positive id goes to ServiceFlowEngine.terminate, and any
     * other id raises IllegalArgumentException.
     */
    public static boolean terminate(long id) {
        if (D.l(id) > 0L) {
            return ServiceFlowEngine.terminate(id);
        }
        throw createIllegalArgException();
    }

    private static IllegalArgumentException createIllegalArgException() {
        return new IllegalArgumentException("流程实例ID为空。");
    }


    public static Map<String, Object> execute(String number) {
        return execute(number, Collections.emptyList());
    }


    /**
     * Runs the flow synchronously with an empty third argument. A null inputs list fails at
     * toArray. The finally block disposes the connection pool even when execution or output
     * mapping throws.
     */
    public static Map<String, Object> execute(String number, List<Object> inputs) {
        ServiceFlow flow = ServiceFlow.getSchema(number);
        if (flow == null) {
            throw new IscBizException("未找到编码是" + number + "的服务流程。");
        }
        checkFlow(flow.getFlow());
        long releasedId = flow.getReleasedFlowId();
        //初始化数据源连接池
        DataSourceResource.createConnectionPool();
        try {
            Pair<Long, Object[]> pair = ServiceFlowEngine.createAndExecute(releasedId, inputs.toArray(), Collections.emptyMap());
            //若流程未结束，返回提示信息
            Map<String, Object> outVar = getSyncOutputVar(releasedId, pair);
            //返回流程执行实例ID和返回值
            return getSyncOutputData(pair, outVar);
        } finally {
            //释放连接池
            DataSourceResource.disposeConnectionPool();
        }

    }

    /**
     * Wraps the instance id under "id" and the mapped outputs under "output".
     */
    private static Map<String, Object> getSyncOutputData(Pair<Long, Object[]> pair, Map<String, Object> outVar) {
        Map<String, Object> output = new HashMap<String, Object>(2);
        output.put("id", pair.getKey());
        output.put("output", outVar);
        return output;
    }

    /**
     * A null value array in the pair means the flow did not finish synchronously; the map then
     * holds only a "state" message. Otherwise values map by position: outputs [x, y] with values
     * [5, 7] give {x=5, y=7}.
     */
    private static Map<String, Object> getSyncOutputVar(long flowId, Pair<Long, Object[]> pair) {
        List<? extends Variable> variables = ServiceFlowParser.getFlow(flowId).getOutputVariables();
        Map<String, Object> outVar = new LinkedHashMap<String, Object>();
        if (pair.getValue() == null) {
            outVar.put(FIELD_STATE, "流程未结束，请检查流程中是否包含时间等待节点或在节点上启用了错误时自动重试特性。");
        } else {
            for (int i = 0; i < variables.size(); i++) {
                outVar.put(variables.get(i).getName(), pair.getValue()[i]);
            }
        }
        return outVar;
    }

}
