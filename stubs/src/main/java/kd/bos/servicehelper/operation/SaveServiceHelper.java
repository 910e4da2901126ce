// Stand-in for the host platform's API (kd.bos): writes data entities (no operation plug-ins, as in the host).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.OrmStore;

public class SaveServiceHelper {
	/** Inserts or updates; new entities get their ids here. Returns the same entities. */
	public static Object[] save(DynamicObject[] objs) {
		OrmStore.save(objs);
		return objs;
	}

	public static Object[] save(MainEntityType type, DynamicObject[] objs) {
		return save(objs);
	}
}
