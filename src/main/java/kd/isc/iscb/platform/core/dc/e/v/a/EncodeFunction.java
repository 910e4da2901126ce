/*
 * Script function encode. It takes only the first argument, passes its D.s text to
 * Encrypters.encode and returns the result; any further arguments are ignored.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import javax.script.ScriptContext;

import kd.bos.encrypt.Encrypters;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class EncodeFunction implements NativeFunction {
    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        Object value = args[0];
        String text = D.s(value);
        return Encrypters.encode(text);
    }
    @Override
    public String name() {
        return "encode";
    }
}
