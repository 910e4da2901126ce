/*
 * Wraps a compiled Script as a callable function with typed, named inputs and outputs. Each call
 * builds a fresh variable map: outputs are preset to null, inputs are narrowed to their declared
 * DataType, the script runs against that map, and the outputs are then read back and narrowed
 * again. call takes positional arguments and returns null, one value or a list, depending on how
 * many outputs there are. execute takes named arguments and returns a map from name to value.
 */
package kd.isc.iscb.platform.core.fn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ScriptFunction implements NativeFunction {
    private String number;
    private Script script;
    /**
     * The pairs are in declaration order, and the position of each pair is the position of the
     * positional argument that call binds to it.
     */
    private List<Pair<String, DataType>> inputs;
    /**
     * This order fixes the order of the list returned by call and of the map returned by execute.
     */
    private List<Pair<String, DataType>> outputs;

    public ScriptFunction(String number, Script script, List<Pair<String, DataType>> inputs, List<Pair<String, DataType>> outputs) {
        this.number = number;
        this.script = script;
        this.inputs = inputs;
        this.outputs = outputs;
    }

    @Override
    public String name() {
        return number;
    }

    public Script getScript() {
        return script;
    }

    public List<Pair<String, DataType>> getInputs() {
        return Collections.unmodifiableList(inputs);
    }

    public List<Pair<String, DataType>> getOutputs() {
        return Collections.unmodifiableList(outputs);
    }

    /**
     * Unlike call, this checks no argument count and wraps no exceptions; an input missing from
     * args is looked up as null and then narrowed.
     */
    public Map<String, Object> execute(Map<String, Object> args) {
        Map<String, Object> ctx = prepareContext(args);
        script.eval(ctx);
        return generateResultMap(ctx);
    }

    @Override
    public Object call(ScriptContext sctx, Object[] args) {
        // This check runs outside the try, so a count mismatch is thrown as is rather than being
        // wrapped a second time.
        checkArgs(args);
        try {
            Map<String, Object> ctx = prepareContext(args);
            script.eval(ctx);
            return generateResult(ctx);
        } catch (Exception e) {
            // Any failure, including one from narrowing an argument, is rethrown with the function
            // number put in front of the cause's message.
            throw new IscBizException("函数（" + number + "）执行失败，原因：" + e.getMessage(), e);
        }
    }

    private Object generateResult(Map<String, Object> ctx) {
        // For example, outputs [a, b] give a two-element List [a, b], output [a] gives the bare
        // value of a, and no outputs give null.
        switch (outputs.size()) {
            case 0:
                return null;
            case 1:
                return getSingleResult(ctx);
            default:
                return getMultiResult(ctx);
        }
    }

    private Object getMultiResult(Map<String, Object> ctx) {
        List<Object> result = new ArrayList<Object>(outputs.size());
        for (Pair<String, DataType> p : outputs) {
            Object value = p.getValue().narrow(ctx.get(p.getKey()));
            result.add(value);
        }
        return result;
    }

    private Object getSingleResult(Map<String, Object> ctx) {
        Pair<String, DataType> p = outputs.get(0);
        return p.getValue().narrow(ctx.get(p.getKey()));
    }

    private Map<String, Object> prepareContext(Object[] args) {
        // Outputs are seeded first so the script sees them as defined; an input with the same name
        // as an output overwrites that entry because inputs are put afterwards.
        Map<String, Object> ctx = new HashMap<String, Object>(inputs.size() + outputs.size());
        for (Pair<String, DataType> p : outputs) {
            ctx.put(p.getKey(), null);
        }
        // This relies on checkArgs having matched args.length to inputs.size(), so inputs.get(i)
        // stays in range.
        for (int i = 0; i < args.length; i++) {
            Pair<String, DataType> p = inputs.get(i);
            Object value = p.getValue().narrow(args[i]);
            ctx.put(p.getKey(), value);
        }
        return ctx;
    }

    private Map<String, Object> prepareContext(Map<String, Object> args) {
        Map<String, Object> ctx = new HashMap<String, Object>(inputs.size() + outputs.size());
        for (Pair<String, DataType> p : outputs) {
            ctx.put(p.getKey(), null);
        }
        for (Pair<String, DataType> p : inputs) {
            String key = p.getKey();
            Object value = p.getValue().narrow(args.get(key));
            ctx.put(key, value);
        }
        return ctx;
    }

    private Map<String, Object> generateResultMap(Map<String, Object> ctx) {
        // A LinkedHashMap keeps the returned entries in output declaration order.
        Map<String, Object> result = new LinkedHashMap<String, Object>(outputs.size());
        for (Pair<String, DataType> p : outputs) {
            String key = p.getKey();
            Object value = p.getValue().narrow(ctx.get(key));
            result.put(key, value);
        }
        return result;
    }

    private void checkArgs(Object[] args) {
        if (args.length != inputs.size()) {
            throw new IscBizException("函数（" + number + "）要求" + inputs.size() + "个参数值，实际提供的是" + args.length + "个。");
        }
    }

}
