/*
 * Exposes a user-defined event to flow scripts as a function that saves an event log entry. Each
 * call reads the action from the first argument and a parameter map from the second. It looks up
 * the event schema by this resource's id and returns the result of saving the log with the
 * schema's configuration.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.cache.data.UserDefinedEvent;
import kd.isc.iscb.platform.core.connector.ischub.EventUtil;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class IscUserDefinedEventResource extends Resource {

	public IscUserDefinedEventResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new NativeFunction() {
			@Override
			public String name() {
				return IscUserDefinedEventResource.this.name();
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				String action = D.s(args[0]);
				@SuppressWarnings("unchecked")
				Map<String, Object> params = (Map<String, Object>) args[1];
				UserDefinedEvent userDefinedEvent = UserDefinedEvent.getSchema(getId());
				return EventUtil.saveUserDefinedEventLog(userDefinedEvent.getCfg(), action, params);
			}
		};
	}
}
