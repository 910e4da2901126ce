/*
 * Represents an integration object resource that scripts may not use: eval always throws, so any
 * script reference to it fails when evaluated.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

public class MetaSchemaResource extends Resource {

	public MetaSchemaResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		throw new UnsupportedOperationException("不允许在脚本中访问集成对象！");
	}

}
