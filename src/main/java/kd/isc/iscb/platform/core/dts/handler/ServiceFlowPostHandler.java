/*
 * Resets the release and enable state of an imported service flow but keeps that state for
 * existing event-triggered flows, then sets version to 0 and lowers an info log level to warn.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;

public class ServiceFlowPostHandler implements PostHandler {
	@Override
	public void handle(DynamicObject o) {
		if (!"EVENT".equals(o.getString("init_mode"))) {
			o.set("is_released", false);
			o.set("enable", 0);
		} else {
			// 已有记录时，不覆盖启用、发布状态
			if (!o.getDataEntityState().getFromDatabase()) {
				o.set("is_released", false);
				o.set("enable", 0);
			}
		}
		// This also runs for existing EVENT flows, whose flags the branch above left as loaded, so
		// a released flag without enable is cleared here.
		if (D.x(o.get("is_released")) && !D.x(o.get("enable"))) {
			o.set("is_released", false);
		}
		o.set("version", 0);

		// 日志级别为info时降为warn
		String loglevel = o.getString("loglevel");
		o.set("loglevel", "info".equalsIgnoreCase(loglevel) ? "warn" : loglevel);
	}
}
