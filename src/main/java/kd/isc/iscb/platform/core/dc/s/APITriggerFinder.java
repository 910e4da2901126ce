/*
 * Builds trigger descriptions for the API event triggers of one database link. getTriggerIds loads
 * the ids of enabled isc_call_api_by_evt records whose metadata schema's group points at the link.
 * makeEventTriggerInfo turns each id into an EachTriggerInfo holding the entity full name, trigger
 * id, required fields as JSON and the event list. The base class calls the two in that order.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.api.ApiEventTriggerUtil;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * API外部事件触发
 *
 */
public class APITriggerFinder extends AbstractTriggerFinder {

	protected APITriggerFinder(long dbLinkId) {
		super(dbLinkId);
	}

	@Override
	protected EachTriggerInfo makeEventTriggerInfo(DynamicObject justId) {
		// Only the id was loaded by getTriggerIds, so the full record is read again here, and its
		// schema is then reached through metaschema_id.
		DynamicObject apiEventTrigger = BusinessDataServiceHelper.loadSingle(justId.getLong("id"), "isc_call_api_by_evt");
		EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(apiEventTrigger.getLong("metaschema_id"), "isc_metadata_schema");
		String entity = meta.getString("full_name");
		long apiEventTriggerId = apiEventTrigger.getLong("id");
		Map<String, Object> requires = ApiEventTriggerUtil.initRequiresMap(apiEventTrigger);
		eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.APITrigger);
		eachTriggerInfo.setEntity(entity);
		eachTriggerInfo.setTriggerId(apiEventTriggerId);
		eachTriggerInfo.setRequires(Json.toString(requires));
		String s = D.s(apiEventTrigger.get("events"));
		// Events are stored comma separated, so "a,b" becomes two entries before StringUtil.join.
		// A null value becomes an empty array, so split is never called on null.
		String[] events = (s == null) ? new String[0] : s.split(",");
		eachTriggerInfo.setEvents(StringUtil.join(events));
		return eachTriggerInfo;
	}

	@Override
	protected DynamicObject[] getTriggerIds(long dbLinkId) {
		QFilter qFilter = new QFilter("enable", QCP.equals, "1");
		qFilter.and("metaschema.group.dblink", QCP.equals, dbLinkId);
		DynamicObject[] justIds = BusinessDataServiceHelper.load("isc_call_api_by_evt", "id",
				new QFilter[] { qFilter }, "id");
		return justIds;
	}

}
