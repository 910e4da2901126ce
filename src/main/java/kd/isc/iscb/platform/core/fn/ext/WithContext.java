/*
 * Script function that switches the thread's request context to a proxy user, calls a script
 * function with the remaining arguments, and then switches back.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.util.Arrays;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/** WithContext(proxyUser, fn, args...): 以代理用户 (编码或ID) 的身份调用函数 fn(args...), 之后恢复原上下文 */
public class WithContext implements NativeFunction {
	@Override
	public String name() {
		return "WithContext";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Both the user and a NativeFunction are required; e.g. WithContext(u, f, 1, 2) calls f(1,
		// 2).
		if (args.length < 2 || !(args[1] instanceof NativeFunction)) {
			throw new IscBizException("用法: WithContext(代理用户, 函数, 参数...)");
		}
		NativeFunction fn = (NativeFunction) args[1];
		Object[] fnArgs = Arrays.copyOfRange(args, 2, args.length);
		// The caller's context is saved before the switch so the finally block can put it back
		// even when fn throws.
		RequestContext current = RequestContext.get();
		RequestContext rc = ContextUtil.restoreAndGetContext(current, D.s(args[0]));
		try {
			return fn.call(ctx, fnArgs);
		} finally {
			// When restoreAndGetContext returns null, the context is left as it is after the call.
			if (rc != null) {
				RequestContextCreator.restoreForMQ(current);
			}
		}
	}
}
