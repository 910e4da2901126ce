/*
 * Exposes a script API definition to flow scripts as an API function, loading the definition once
 * at evaluation. Each call forwards all arguments to the generic API invoker, and getMeta returns
 * that same loaded definition.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.apic.ApiFunction;
import kd.isc.iscb.platform.core.apic.IscApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.apic.ScriptApiMeta;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

public class ScriptApiResource extends Resource {

	public ScriptApiResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		final ScriptApiMeta schema = ScriptApiMeta.get(getId());
		return new ApiFunction() {
			@Override
			public String name() {
				return ScriptApiResource.this.name();
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				return IscApicUtil.invoke(schema, args, null);
			}

			@Override
			public IscApiMeta getMeta() {
				return schema;
			}
		};
	}

}
