/*
 * After a record is saved, event-trigger records of entity isc_call_api_by_evt whose enable value
 * passes the D.x check get their events attached; other records are left untouched.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.api.ApiEventTriggerUtil;
import kd.isc.iscb.util.dt.D;

public class APISchemaAfterSaveHandler implements AfterSaveHandler{

	@Override
	public void handle(DynamicObject o) {
		if ("isc_call_api_by_evt".equals(o.getDataEntityType().getName()) && D.x(o.get("enable"))) {
			// 触发器启用时，挂载事件
			ApiEventTriggerUtil.attachEvents(o);
		}
	}

}
