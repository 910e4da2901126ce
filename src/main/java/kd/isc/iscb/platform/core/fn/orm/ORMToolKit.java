/*
 * Bundles five ORM script functions into one toolkit: get, execute, save, read and query, each
 * registered once. isFor returns false for every object.
 */
package kd.isc.iscb.platform.core.fn.orm;

import kd.isc.iscb.util.script.core.AbstractToolKit;

public class ORMToolKit extends AbstractToolKit {

	public ORMToolKit() {
		super.register(new GetDynamicObject());
		super.register(new ExecuteDynamicObjectOperation());
		super.register(new SaveDynamicObject());
		super.register(new ReadDynamicObject());
		super.register(new QueryDynamicObject());
	}

	@Override
	public boolean isFor(Object object) {
		return false;
	}

}
