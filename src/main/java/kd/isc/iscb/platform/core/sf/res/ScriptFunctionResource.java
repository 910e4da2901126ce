/*
 * Evaluates to the script function that the function manager returns for this resource's id,
 * handing that object to the script directly rather than wrapping it.
 */
package kd.isc.iscb.platform.core.sf.res;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.fn.ScriptFunctionManager;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;

public class ScriptFunctionResource extends Resource {

	public ScriptFunctionResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return ScriptFunctionManager.getFunction(getId());
	}

}
