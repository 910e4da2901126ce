/*
 * Gathers the invokeOperation and queryData script functions into one toolkit by registering one
 * instance of each. isFor returns false for every object.
 */
package kd.isc.iscb.platform.core.fn.openapi;

import kd.isc.iscb.util.script.core.AbstractToolKit;

public class OpenAPIToolKit extends AbstractToolKit {

	public OpenAPIToolKit() {
		super.register(new InvokeOperation());
		super.register(new QueryData());
	}

	@Override
	public boolean isFor(Object object) {
		return false;
	}

}
