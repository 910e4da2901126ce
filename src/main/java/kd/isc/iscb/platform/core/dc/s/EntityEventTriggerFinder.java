/*
 * Builds trigger descriptions for the isc_mq_bill_data_pub listeners of one database link.
 * getTriggerIds selects enabled listeners whose group points at the link. makeEventTriggerInfo
 * reloads each listener and reads its metadata schema for the entity full name. It merges the
 * schema's primary key fields with the listener's chosen fields into a required-field map, which
 * it stores as JSON.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.HashMap;
import java.util.Map;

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
 * 标准实体的增删改事件触发
 *
 */
public class EntityEventTriggerFinder extends AbstractTriggerFinder {

	protected EntityEventTriggerFinder(long dbLinkId) {
		super(dbLinkId);
	}

	@Override
	protected EachTriggerInfo makeEventTriggerInfo(DynamicObject justId) {
		DynamicObject listener = BusinessDataServiceHelper.loadSingle(justId.getLong("id"), "isc_mq_bill_data_pub");
		EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(listener.getLong("meta_data_id"), "isc_metadata_schema");
		String entity = meta.getString("full_name");
		long entityEventTriggerId = listener.getLong("id");
		// The required map depends on both records, so the schema must be loaded before this call.
		Map<String, Object> requires = prepareRequires(listener, meta);
		eachTriggerInfo.setEntity(entity);
		eachTriggerInfo.setTriggerId(entityEventTriggerId);
		eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.EntityEventTrigger);
		eachTriggerInfo.setRequires(Json.toString(requires));
		String s = D.s(listener.get("events"));
		String[] events = (s == null) ? new String[0] : s.split(",");
		eachTriggerInfo.setEvents(StringUtil.join(events));
		return eachTriggerInfo;
	}

	@Override
	protected DynamicObject[] getTriggerIds(long dbLinkId) {
		QFilter qFilter = new QFilter("enable", QCP.equals, "1");
		qFilter.and("group.dblink", QCP.equals, dbLinkId);
		DynamicObject[] justIds = BusinessDataServiceHelper.load("isc_mq_bill_data_pub", "id", new QFilter[] { qFilter },
				"id");
		return justIds;
	}

	/**
	 * Keys are field names and every value is 1. Primary key properties go in first, so a key is
	 * required even when the listener does not list it. A listener field that repeats, or equals a
	 * key, just overwrites the same entry.
	 */
	private static Map<String, Object> prepareRequires(DynamicObject listener, DynamicObject meta) {
		Map<String, Object> requires = new HashMap<>();
		for (DynamicObject i : meta.getDynamicObjectCollection("prop_entryentity")) {
			if (D.x(i.get("is_primary_key"))) {// 有主键字段
				requires.put(i.getString("prop_name"), 1);
			}
		}
		for (DynamicObject i : listener.getDynamicObjectCollection("fields")) {
			String field = D.s(i.getString("field"));
			if (field != null) {
				// A plain name like "amount" goes straight in. A dotted name like "entry.qty" is
				// split into ["entry","qty"] and passed to SQLUtil.addEntryProperty as a path.
				if (field.indexOf('.') < 0) {
					requires.put(field, 1);
				} else {
					SQLUtil.addEntryProperty(requires, field.split("\\."));
				}

			}
		}
		return requires;
	}

}
