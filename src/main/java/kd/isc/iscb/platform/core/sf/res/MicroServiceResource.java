/*
 * Exposes a microservice API to flow scripts as a function. Each call looks up the API schema by
 * this resource's id, passes all script arguments to the microservice dispatcher and returns its
 * result.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.MicroServiceApiDispatcher;
import kd.isc.iscb.platform.core.cache.data.MicroServiceApi;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.script.core.NativeFunction;

public class MicroServiceResource extends Resource {

	public MicroServiceResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new NativeFunction() {
			@Override
			public String name() {
				return MicroServiceResource.this.name();
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				MicroServiceApi api = MicroServiceApi.getSchema(getId());
				return MicroServiceApiDispatcher.execute(api, args, null);
			}
		};
	}

}
