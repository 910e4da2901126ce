/*
 * Implements the script function sync, which calls a zero-argument script function while holding a
 * lock named by its first argument.
 */
package kd.isc.iscb.util.script.feature.control.advanced;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.LockFactory;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Ops;
import kd.isc.iscb.util.script.core.ScriptError;

/** sync(key, timeoutMillis, fn): runs fn() holding the script lock named key (made by LockFactory.INSTANCE). */
public class Sync implements NativeFunction {
	public String name() {
		return "sync";
	}

	public Object call(ScriptContext ctx, Object[] args) {
		String key = Ops.str(args[0]);
		LockFactory.Lock lock = LockFactory.INSTANCE.get().getLock(key);
		try {
			// The timeout is truncated to int milliseconds. Failing to get the lock raises
			// ScriptError without calling the function.
			if (!lock.tryLock(Ops.num(args[1]).intValue())) {
				throw new ScriptError("sync: the lock " + key + " was not got within " + Ops.str(args[1]) + " ms");
			}
			// unLock runs only after a successful tryLock, while the outer finally closes the lock
			// on every path, including a timeout.
			try {
				return Ops.call(ctx, args[2], new Object[0]);
			} finally {
				lock.unLock();
			}
		} finally {
			lock.close();
		}
	}
}
