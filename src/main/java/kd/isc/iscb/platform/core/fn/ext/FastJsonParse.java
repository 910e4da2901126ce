/*
 * Script function that parses its first argument, which must be a String, into fastjson objects.
 */
package kd.isc.iscb.platform.core.fn.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class FastJsonParse implements NativeFunction {

    @Override
    public String name() {
        return "FastJsonParse";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Decimals become BigDecimal, $ref and @type keys are not treated specially, and SafeMode
        // turns off autoType, so the input cannot choose classes to instantiate.
        return JSON.parse((String) args[0], Feature.UseBigDecimal,
                Feature.DisableASM,
                Feature.DisableCircularReferenceDetect,
                Feature.DisableSpecialKeyDetect,
                Feature.DisableFieldSmartMatch,
                Feature.SafeMode);
    }

}
