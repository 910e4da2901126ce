/*
 * Per-thread switch holding a list of objects. Open installs an empty list and close removes it,
 * so the two calls must be paired on the same thread. While it is open, needRecord is true and
 * recordDependObjIfNeeded appends objects in order.
 */
package kd.isc.iscb.platform.core.log.es;

import java.util.LinkedList;

import kd.bos.dataentity.entity.DynamicObject;

public class RecordDependencySwith {
	private static ThreadLocal<LinkedList<DynamicObject>> objsToRevert = new ThreadLocal<>();
	
	public static void openRecordDependObjs() {
		objsToRevert.set(new LinkedList<>());
	}
	
	public static void closeRecordDependObjs() {
		objsToRevert.remove();
	}
	
	public static LinkedList<DynamicObject> getDependObjs(){
		return objsToRevert.get();
	}
	
	public static void recordDependObjIfNeeded(DynamicObject object) {
		if(needRecord()) {
			objsToRevert.get().addLast(object);
		}
	}
	
	public static boolean needRecord() {
		return objsToRevert.get() != null;
	}
}
