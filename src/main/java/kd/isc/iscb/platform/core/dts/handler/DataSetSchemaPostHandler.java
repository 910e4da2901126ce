/*
 * Sets enable to the string "1", so each handled record is saved enabled.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

public class DataSetSchemaPostHandler implements PostHandler {

	@Override
	public void handle(DynamicObject o) {
        o.set("enable", "1");
	}
}
