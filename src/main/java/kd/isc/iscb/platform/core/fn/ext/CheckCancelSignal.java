/*
 * Script-callable function that ignores its arguments, runs the cancel check in SignalManager and
 * returns null; any exception from that check reaches the calling script.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.script.core.NativeFunction;

public class CheckCancelSignal implements NativeFunction {
    @Override
    public String name() {
        return "CheckCancelSignal";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        SignalManager.checkCancelSignal();
        return null;
    }
}
