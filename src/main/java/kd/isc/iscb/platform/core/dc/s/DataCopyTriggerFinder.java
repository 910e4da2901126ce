/*
 * Builds trigger descriptions for the event-type data copy triggers of one database link.
 * getTriggerIds picks enabled isc_data_copy_trigger records with trigger_type event whose data
 * copy's data source is on the link. makeEventTriggerInfo reloads each one, follows data_copy_id
 * to the data copy and source_schema_id to its metadata schema, then fills in the entity name,
 * events, required fields and trigger id.
 */
package kd.isc.iscb.platform.core.dc.s;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 数据搬家的内部事件触发
 *
 */
public class DataCopyTriggerFinder extends AbstractTriggerFinder {

	protected DataCopyTriggerFinder(long dbLinkId) {
		super(dbLinkId);
	}

	@Override
	protected EachTriggerInfo makeEventTriggerInfo(DynamicObject justId) {
		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(justId.getLong("id"), "isc_data_copy_trigger");
		EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
		// Two more lookups: the data copy gives the source schema id, and that metadata schema
		// gives the entity full name.
		DynamicObject schema = BusinessDataServiceHelper.loadSingle(trigger.getLong("data_copy_id"), "isc_data_copy");
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(schema.getLong("source_schema_id"),
				"isc_metadata_schema");
		eachTriggerInfo.setEntity(meta.getString("full_name"));
		String s = D.s(trigger.get("events"));
		// A null events value becomes an empty array so split is never called on null, while "a,b"
		// splits into two entries.
		String[] events = (s == null) ? new String[0] : s.split(",");
		eachTriggerInfo.setEvents(StringUtil.join(events));
		// The required-field map is derived from the data copy record, not from the trigger
		// itself.
		String requiresStr = Json.toString(SQLUtil.prepareRequires(schema));
		eachTriggerInfo.setRequires(requiresStr);
		eachTriggerInfo.setTriggerId(trigger.getLong("id"));
		eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.DataCopyTrigger);
		return eachTriggerInfo;
	}

	@Override
	protected DynamicObject[] getTriggerIds(long dbLinkId) {
		QFilter qFilter = new QFilter("enable", QCP.equals, "1");
		qFilter.and("trigger_type", QCP.equals,"event");
		qFilter.and("data_copy.data_source.dblink", QCP.equals, dbLinkId);
		DynamicObject[] justIds = BusinessDataServiceHelper.load("isc_data_copy_trigger", "id",
				new QFilter[] { qFilter }, "id");
		return justIds;
	}

}
