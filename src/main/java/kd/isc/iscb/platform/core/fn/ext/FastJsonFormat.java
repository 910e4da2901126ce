/*
 * Script function that turns its first argument into a JSON string with fastjson.
 */
package kd.isc.iscb.platform.core.fn.ext;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class FastJsonFormat implements NativeFunction {
    @Override
    public String name() {
        return "FastJsonFormat";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        // Null map values are written as null entries, BigDecimal is written without an exponent,
        // and dates use fastjson's date format; any arguments after the first are ignored.
        return JSON.toJSONString(args[0],
                SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteBigDecimalAsPlain,
                SerializerFeature.WriteDateUseDateFormat);
    }
}
