/*
 * Prepares API trigger records for import. The map-level handle removes enable from event-trigger
 * data, so the import cannot switch that trigger on. When a record's enable value passes D.x, the
 * object-level handle first tears down its live binding. Event triggers have their events
 * detached, timer triggers are disabled by id, and MQ triggers clear the routing cache.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.isc.iscb.platform.core.api.ApiEventTriggerUtil;
import kd.isc.iscb.platform.core.api.ApiTimerTriggerUtil;
import kd.isc.iscb.platform.core.dc.mq.ApiRounter;
import kd.isc.iscb.util.dt.D;

public class ApiSchemaPreHandler implements PreHandler {

	@Override
	public DynamicObject getIndirectRef(String parent, DynamicObject current) {
		return null;
	}

	@Override
	public void handle(Map<String, Object> data, EntityType entityType) {
		String entity = D.s(data.get("$entityname"));
		if ("isc_call_api_by_evt".equals(entity)) {
			data.remove("enable");
		}
	}

	@Override
	public void handle(DynamicObject o) {
		if (D.x(o.get("enable"))) {
			// Runs the teardown inside a not-supported transaction scope, which try-with-resources
			// closes when disable returns or throws.
			try (TXHandle handle = TX.notSupported()) {
				disable(o);
			}
		}
	}

	private void disable(DynamicObject o) {
		String entity = o.getDynamicObjectType().getName();
		if ("isc_call_api_by_evt".equals(entity)) {
			// 触发器保存前，将触发器停用，同时将其解绑
			ApiEventTriggerUtil.detachEvents(o);
		} else if ("isc_call_api_by_timer".equals(entity)) {
			// 定时任务保存前，禁用任务
			ApiTimerTriggerUtil.disableTrigger(o.getString("id"));
		} else if ("isc_call_api_by_mq".equals(entity)) {
			// MQ触发保存前，清除路由缓存
			ApiRounter.clearCache();
		}
	}

}
