/*
 * After a data copy schema is saved, its enabled event triggers are bound again. It loads every
 * isc_data_copy_trigger whose data_copy is this record, whose trigger_type is event and whose
 * enable is 1. For each trigger it detaches the events and then attaches them. Only the listed
 * fields are loaded into each trigger passed to DataCopyTaskUtil.
 */
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;

public class DataCopySchemaAfterSaveHandler implements AfterSaveHandler{

	@Override
	public void handle(DynamicObject o) {
		handleTrigger(o);

	}
	
	/**
	 * 重新挂载已启用的事件触发器
	 */
	private void handleTrigger (DynamicObject o) {
		QFilter qFilter = new QFilter("data_copy", "=", o.getPkValue())
				.and(new QFilter("trigger_type", "=", "event"))
				.and(new QFilter("enable", "=", "1"));
		DynamicObject[] triggers = BusinessDataServiceHelper.load("isc_data_copy_trigger",
				"id,enable,trigger_type,events,data_copy_id,source_schema_id,full_name,data_source_id,new_source_system_id", new QFilter[] { qFilter });
		for (DynamicObject trigger : triggers) {
			DataCopyTaskUtil.detachEvents(trigger);
			DataCopyTaskUtil.attachEvents(trigger);
		}

	}

	
}
