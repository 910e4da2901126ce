/*
 * Evaluates a script expression against one source record to produce a target field value. Each
 * eval builds a fresh context exposing the record as "src", along with the transformer's filter
 * parameters and the source, target and self connections. It also exposes helper functions for
 * encoding, decoding, business queries, micro-service calls and flattening objects. The expression
 * is then parsed through FixScriptUtil together with the transformer, and the resulting script is
 * run against that context.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.script.Script;

/**
 * 脚本表达式求值器
 */
public class ScriptEvaluator implements Evaluator {

    private String expr;
    private PropertyAssembler assembler;

    public ScriptEvaluator(String expr, PropertyAssembler assembler) {
        this.expr = expr;
        this.assembler = assembler;
    }

    /**
     * The nesting level comes from the assembler passed to the constructor, that is, the depth of
     * the target field path, not from the expression.
     */
    @Override
    public int level() {
        return assembler.getPathLength();
    }

    @Override
    public String toString() {
        return expr;
    }

    @Override
    public Object eval(DataCopyTransformer param, Map<String, Object> data, PropertyAssembler assembler) {
        Map<String, Object> ctx = new HashMap<String, Object>();
        ctx.put("src", data);
        ctx.put("params", param.getFilterParams());
        ctx.put("$src", param.getSourceConnection());
        ctx.put("$tar", param.getTargetConnection());
        ctx.put("$this", new SelfConnection());
        ctx.put("encode", new EncodeFunction());
        ctx.put("decode", new DecodeFunction());
        ctx.put("bizQuery", new BizQueryFunction());
        ctx.put("invokeMicroService", new MicroServiceInvoker());
        ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());

        Script script = FixScriptUtil.parseScript(expr, param);
        return script.eval(ctx);
    }

    @Override
    public boolean runOnSource() {
        return true;
    }
}
