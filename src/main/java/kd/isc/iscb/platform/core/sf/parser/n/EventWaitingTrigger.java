/*
 * Persists and toggles the isc_sf_waiting_event record that lets a waiting node be resumed by
 * business-object events. The record is found by flow id and node id. enable reuses that record or
 * creates one with a new id, fills it from the node settings, attaches the event and saves it.
 * disable, when the record exists, detaches it and saves it with enabled set to false.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.sf.FlowTrigger;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

final class EventWaitingTrigger implements FlowTrigger {

	private final String nodeId;
	private final Map<String, Object> item;
	private final long flowId;
	private final String nodeTitle;
	private final String bill_events;

	EventWaitingTrigger(String nodeId, Map<String, Object> item, long flowId, String nodeTitle, String bill_events) {
		this.nodeId = nodeId;
		this.item = item;
		this.flowId = flowId;
		this.nodeTitle = nodeTitle;
		this.bill_events = bill_events;
	}

	@Override
	public void enable() {
		DynamicObject event = createEventObject();
		setEventInfo(event);
		// Attaching happens before saving, so an exception while attaching leaves nothing saved.
		EventWaitingUtil.attachEvent( event );
		SaveServiceHelper.save( new DynamicObject[] { event } );
	}

	private void setEventInfo(DynamicObject event) {
		event.set("service_flow_id", Long.valueOf(flowId));
		event.set("node", nodeId);
		event.set("node_title", nodeTitle);
		event.set("meta_schema_id", Long.valueOf(D.l(item.get("data_schema"))));
		event.set("events", bill_events);
		event.set("requires", "...");
		event.set("requires_tag", Json.toString(EventWaitingUtil.initRequiresMap(item)));
		event.set("signal_fields", getSignalFields(item));
		// created_time and enabled are rewritten on each enable, including for a reused record.
		event.set("created_time", new Timestamp(System.currentTimeMillis()));
		event.set("enabled", Boolean.TRUE);
	}

	private DynamicObject createEventObject() {
		// loadEvent selects no fields, so an existing record is reloaded in full by primary key
		// before it is changed and saved.
		DynamicObject event = loadEvent();
		if (event == null) {
			event = BusinessDataServiceHelper.newDynamicObject( "isc_sf_waiting_event" );
			event.set("id", Long.valueOf(IDService.get().genLongId()));
		} else {
			event = BusinessDataServiceHelper.loadSingle(event.getPkValue(), "isc_sf_waiting_event");
		}
		return event;
	}



	private String getSignalFields(Map<String, Object> item) {
		// Column names are joined in filter_entry order so they line up with the values in the
		// script EventWaitingParser builds; for example, columns a and b give "a,b".
		StringBuilder fields = new StringBuilder();
		for (Map<?, ?> entry : (List<Map<?, ?>>) item.get("filter_entry")) {
			if (fields.length() > 0) {
				fields.append(',');
			}

			String column = D.s(entry.get("filter_column"));
			if (column != null) {
				fields.append(column);
			} else {
				throw new IscBizException("节点（" + nodeTitle + "）没有设置“等待条件”的“条件字段”。");
			}
		}
		return fields.toString();
	}

	@Override
	public void disable() {
		DynamicObject event = loadEvent();
		// Nothing happens when no record exists for this flow and node.
		if (event != null) {
			event = BusinessDataServiceHelper.loadSingle(event.getPkValue(), "isc_sf_waiting_event");
			EventWaitingUtil.detachEvent( event );
			event.set("enabled", Boolean.FALSE);
			SaveServiceHelper.save(new DynamicObject[] { event });
		}
	}

	private DynamicObject loadEvent() {
		QFilter filter = new QFilter("service_flow", "=", flowId).and(new QFilter("node", "=", nodeId));
		DynamicObject event = BusinessDataServiceHelper.loadSingle("isc_sf_waiting_event", "", new QFilter[] { filter });
		return event;
	}

}
