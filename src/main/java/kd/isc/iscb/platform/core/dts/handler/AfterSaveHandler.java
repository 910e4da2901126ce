/*
 * Callback contract run on a record after that record has been saved.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

public interface AfterSaveHandler {

	void handle(DynamicObject o);
}
