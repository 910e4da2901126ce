/*
 * Prepares data copy trigger imports in two stages. The map stage removes empty category fields
 * and, for event triggers, the enable flag. In the object stage, a record whose enable passes D.x
 * is stopped before save, outside the current transaction scope. Auto triggers have their job
 * schedule disabled and event triggers have their events detached.
 */
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyTriggerPreHandler implements PreHandler{

	 @Override
	public DynamicObject getIndirectRef(String parent, DynamicObject current) {
		return null;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void handle(Map<String, Object> data, EntityType entityType) {
		removeEmptyField(data, "schema_category");
		removeEmptyField(data, "schema_category_id");
		String triggerType = D.s(data.get("trigger_type"));
		// 事件触发器不导入“是否启用”属性
		if ("event".equals(triggerType)) {
	         data.remove("enable");
	     }
	}
	
	private void removeEmptyField(Map<String, Object> data, String field) {
        Object value = data.get(field);
        if (isEmpty(value)) {
            data.remove(field);
        }
    }
	
	/**
	 * A value is empty when D.s returns null. The zero rule applies only to Number values, so a
	 * zero given as text is not removed by it.
	 */
	private boolean isEmpty(Object value) {
		if (D.s(value) == null) {
			return true;
		}
		if (value instanceof Number && D.l(value) == 0L) {
			return true;
		}
		return false;
	}

	@Override
	public void handle(DynamicObject o) {
		// 触发器启用时先将其停用：定时触发关闭调度，事件触发解绑事件
        if (D.x(o.get("enable"))) {
        	disableTrigger(o);
        }
	}

	private void disableTrigger(DynamicObject o) {
		// 触发器保存前，将触发器停用，同时将其解绑
		String type = o.getString("trigger_type");
		// Trigger types other than auto and event open the scope but change nothing.
		try (TXHandle handle = TX.notSupported()) {
			if ("auto".equals(type)) {
				DataCopyTaskUtil.disableJobSchedule(o);
			} else if ("event".equals(type)) {
				DataCopyTaskUtil.detachEvents(o);
			}
		}
	}
	
}
