/*
 * Exposes a web API definition to flow scripts as a function that dispatches a request to it, with
 * the definition loaded once when the resource is evaluated and reused by every call.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.api.webapi.WebApi;
import kd.isc.iscb.platform.core.api.webapi.WebApiDispatcher;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.script.core.NativeFunction;

public class IscApicWebApiResource extends Resource {

	public IscApicWebApiResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		final WebApi webApi = WebApi.get(getId());
		return new NativeFunction() {
			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				@SuppressWarnings("unchecked")
				Map<String, Object> body = (Map<String, Object>) args[0];

				// With exactly three arguments, the second and third are the headers and query
				// parameters. Any other count sends only the body from the first argument; e.g. a
				// two-argument call ignores its second map.
				if (args.length == 3) {
					@SuppressWarnings("unchecked")
					Map<String, Object> head = (Map<String, Object>) args[1];

					@SuppressWarnings("unchecked")
					Map<String, Object> queryParam = (Map<String, Object>) args[2];

					return WebApiDispatcher.execute(webApi, body, head, queryParam);
				} else {
					return WebApiDispatcher.execute(webApi, body);
				}
			}

			@Override
			public String name() {
				return IscApicWebApiResource.this.name();
			}
		};
	}

}
