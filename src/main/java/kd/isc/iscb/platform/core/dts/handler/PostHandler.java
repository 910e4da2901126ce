/*
 * Contract for a step that changes a record in place and returns nothing.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

public interface PostHandler {
	void handle(DynamicObject o);
}
