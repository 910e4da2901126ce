/*
 * Clears the group of a processed record by writing 0 into both group and group_id.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

public class MqServerPostHandler implements PostHandler {

	@Override
	public void handle(DynamicObject o) {
		o.set("group", 0);// 固有服务器
		o.set("group_id", 0);// 固有服务器
	}

}
