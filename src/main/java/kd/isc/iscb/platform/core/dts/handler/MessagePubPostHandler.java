/*
 * Sets enable to 0 on each handled record, so it is saved disabled.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

public class MessagePubPostHandler implements PostHandler{

	@Override
	public void handle(DynamicObject o) {
		o.set("enable", 0);
	}

}
