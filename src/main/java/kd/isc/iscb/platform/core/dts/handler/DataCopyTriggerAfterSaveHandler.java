/*
 * After a data copy trigger is saved, its events are attached only when trigger_type is event and
 * its enable value passes D.x; other triggers are untouched.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyTriggerAfterSaveHandler implements AfterSaveHandler{

	@Override
	public void handle(DynamicObject o) {
		// 触发器类型为事件触发时，需绑定事件
		if ("event".equals(o.get("trigger_type")) && D.x(o.get("enable"))) {
			// 触发器启用时，挂载事件
			DataCopyTaskUtil.attachEvents(o);
		}
	}

}
