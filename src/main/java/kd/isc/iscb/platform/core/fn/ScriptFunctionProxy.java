/*
 * Lazy handle to a custom function: it keeps only the id and fetches the ScriptFunction through
 * ScriptFunctionManager each time it is evaluated.
 */
package kd.isc.iscb.platform.core.fn;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.Evaluator;

public class ScriptFunctionProxy implements Evaluator {
    private Long id;

    public ScriptFunctionProxy(Long id) {
        this.id = id;
    }

    @Override
    public ScriptFunction eval(ScriptContext ctx) {
        return ScriptFunctionManager.getFunction(id);
    }

}
