/*
 * Marks message subscription topics as a resource category that scripts cannot read: evaluating
 * one always throws.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

public class SubscriberResource extends Resource {

	public SubscriberResource(ResourceCategory category, long id, String name,
			String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		// Any script reference to a topic fails here instead of yielding a value.
		throw new UnsupportedOperationException("不允许在脚本中访问消息订阅主题！");
	}
}
