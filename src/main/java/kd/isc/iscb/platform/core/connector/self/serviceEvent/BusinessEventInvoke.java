/*
 * Script function businessEventInvoke, which triggers the subscriptions of a business event from
 * script code.
 */
package kd.isc.iscb.platform.core.connector.self.serviceEvent;

import com.alibaba.fastjson.JSON;

import javax.script.ScriptContext;

import kd.bos.servicehelper.workflow.EventServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class BusinessEventInvoke implements NativeFunction {

	@Override
	public String name() {
		return "businessEventInvoke";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// Needs exactly two arguments: args[0] goes through D.s as the event code, and args[1] is
		// serialized to JSON. Any other count throws.
		if (args.length == 2) {
			EventServiceHelper.triggerEventSubscribe(D.s(args[0]), JSON.toJSONString(args[1]));
		} else {
			throw new IscBizException("businessEventInvoke函数的参数不正确：第一个参数必须传入业务事件编码，第二个参数传入业务事件需要的json对象");
		}
		// The script always receives null.
		return null;
	}

}
