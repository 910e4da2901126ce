/*
 * Prepares a service flow for import. The map hook drops the release and enable values of
 * event-triggered flows from the incoming data. The record hook disables a flow that is currently
 * enabled before it is replaced.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.dt.D;

public class ServiceFlowPreHandler implements PreHandler {
	@Override
	public DynamicObject getIndirectRef(String parent, DynamicObject current) {

		return null;
	}

	@Override
	public void handle(Map<String, Object> data, EntityType entityType) {
		if ("EVENT".equals(D.s(data.get("init_mode")))) {
			// 事件触发的不从导入文件中读取发布或启用的状态
			data.remove("is_released");
			data.remove("enable");
		}
	}

	@Override
	public void handle(DynamicObject o) {
		// 已启用时，先停用
		if (D.x(o.get("enable"))) {
			// The disable call runs in a TX.notSupported scope, and try-with-resources closes that
			// scope even if disabling throws.
			try (TXHandle txh = TX.notSupported()) {
				ServiceFlowReleaser.disableDefine(o.getLong("id"));
			}
		}
	}
}
