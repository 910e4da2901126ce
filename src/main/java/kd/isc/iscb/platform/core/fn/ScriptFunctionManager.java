/*
 * Builds and looks up ScriptFunction objects from custom-function configuration records. Loading
 * the class registers the factory with CacheableObjectManager and forces the built-in script
 * functions to register, so getFunction resolves through the cache, which reaches compile through
 * the factory. compile reads the input and output entry lists, compiles the script text with a
 * Reference bound to each declared name, and wraps the result together with the record's number.
 */
package kd.isc.iscb.platform.core.fn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Reference;

public class ScriptFunctionManager {

    static {
        // This must run before any getFunction call so the cache knows how to build ScriptFunction
        // entries.
        CacheableObjectManager.registerFactory(new ScriptFunctionFactory());
        // The method is empty; calling it triggers the static initialization of Functions, which
        // registers the built-ins before any script is compiled.
        Functions.init();
    }

    public static ScriptFunctionProxy getProxy(Long id) {
        // Each call makes a new proxy; it holds only the id and resolves the function when it is
        // evaluated.
        return new ScriptFunctionProxy(id);
    }


    public static ScriptFunction getFunction(Long id) {
        return CacheableObjectManager.get(ScriptFunction.class, id);
    }

    public static boolean cacheContains(long id) {
        return CacheableObjectManager.cacheContains(ScriptFunction.class, id);
    }

    static ScriptFunction compile(DynamicObject cfg) {
        // Inputs and outputs are read before compiling because their names become the variables
        // the script knows.
        List<Pair<String, DataType>> inputs = getInputs(cfg);
        List<Pair<String, DataType>> outputs = getOuputs(cfg);
        Script script = compileScript(cfg, inputs, outputs);
        String number = D.s(cfg.getString("number"));
        return new ScriptFunction(number, script, inputs, outputs);
    }

    private static Script compileScript(DynamicObject obj, List<Pair<String, DataType>> inputs, List<Pair<String, DataType>> outputs) {
        // Each declared name is bound to a Reference at compile time, and ScriptFunction's context
        // map supplies the actual values per call. A name that appears in both lists ends up as a
        // single entry.
        Map<String, Object> ctx = new HashMap<String, Object>(inputs.size() + outputs.size());
        for (Pair<String, DataType> p : outputs) {
            ctx.put(p.getKey(), Reference.create(p.getKey()));
        }
        for (Pair<String, DataType> p : inputs) {
            ctx.put(p.getKey(), Reference.create(p.getKey()));
        }
        Script script = Script.compile(obj.getString("script_jst_tag"), ctx);
        return script;
    }

    private static List<Pair<String, DataType>> getOuputs(DynamicObject obj) {
        DynamicObjectCollection items = obj.getDynamicObjectCollection("result_entries");
        List<Pair<String, DataType>> outputs = new ArrayList<Pair<String, DataType>>(items.size());
        for (DynamicObject item : items) {
            String name = D.s(item.getString("result_name"));
            // The stored type name is resolved through DataTypes, and the entry's position in
            // result_entries sets the output order.
            DataType type = DataTypes.get(D.s(item.getString("result_type")));
            outputs.add(new Pair<String, DataType>(name, type));
        }
        return outputs;
    }

    private static List<Pair<String, DataType>> getInputs(DynamicObject obj) {
        DynamicObjectCollection items = obj.getDynamicObjectCollection("function_entries");
        List<Pair<String, DataType>> inputs = new ArrayList<Pair<String, DataType>>(items.size());
        for (DynamicObject item : items) {
            String name = D.s(item.getString("function_name"));
            DataType type = DataTypes.get(D.s(item.getString("function_type")));
            inputs.add(new Pair<String, DataType>(name, type));
        }
        return inputs;
    }

}
