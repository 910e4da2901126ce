/*
 * Builds trigger descriptions for enabled service flows whose init mode is EVENT. getTriggerIds
 * does not look at the link, so makeEventTriggerInfo does that check. It finds each flow's
 * released version, reads its event starter's node info, and resolves the data schema through its
 * data source to a db link. It returns null unless that link equals dbLinkId, and the base class
 * then drops the nulls.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.n.EventStarterParser;
import kd.isc.iscb.util.bean.EachTriggerInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 服务流程的事件触发
 *
 */
public class ServiceFlowTriggerFinder extends AbstractTriggerFinder {

	protected ServiceFlowTriggerFinder(long dbLinkId) {
		super(dbLinkId);
	}

	@Override
	protected EachTriggerInfo makeEventTriggerInfo(DynamicObject justId) {
		long flowDefId = justId.getLong("id");
		long releasedFlowId = ServiceFlowParser.findReleasedFlowId(flowDefId);
		// A released flow id of zero or less skips the flow with a null result.
		if (releasedFlowId > 0) {
			Flow releaseFlow = ServiceFlowParser.getFlow(releasedFlowId);
			// The cast expects the starter to be an EventStarter; any other starter type throws
			// ClassCastException here.
			EventStarterParser.EventStarter eventStarter = (EventStarterParser.EventStarter) ServiceFlowParser.getStarter(releaseFlow);
			Map<String, Object> nodeInfo = eventStarter.getNodeInfo();
			DynamicObject meta = MetaDataSchema.get(D.l(nodeInfo.get("data_schema")));
			String s = D.s(eventStarter.getNodeInfo().get("bill_events"));
			String[] events = (s == null) ? new String[0] : s.split(",");
			String entity = meta.getString("full_name");
			long dataSourceId = meta.getLong("group_id");
			long dbLink = DataSource.get(dataSourceId).getDbLink();
			if (dbLink == dbLinkId) {// 校验模型是否为到这个环境的模型
				EachTriggerInfo eachTriggerInfo = new EachTriggerInfo();
				eachTriggerInfo.setEvents(StringUtil.join(events));
				eachTriggerInfo.setEntity(entity);
				List<Map<String, Object>> selectorEntry = (List<Map<String, Object>>) nodeInfo.get("selector_entry");
				eachTriggerInfo.setRequires(Json.toString(initRequiresMap(selectorEntry)));
				// The trigger id is the flow definition id, not the released flow id.
				eachTriggerInfo.setTriggerId(flowDefId);
				eachTriggerInfo.setTriggerType(EventBindingUtil.TriggerType.ServiceFlowTrigger);
				return eachTriggerInfo;
			}
		}
		return null;
	}

	@Override
	protected DynamicObject[] getTriggerIds(long dbLinkId) {
		QFilter qFilter = new QFilter("init_mode", QCP.equals, "EVENT");
		qFilter.and("enable", QCP.equals, "1");
		DynamicObject[] justIds = BusinessDataServiceHelper.load("isc_service_flow", "id",
				new QFilter[] { qFilter }, "id");
		return justIds;
	}

	/**
	 * LinkedHashMap keeps the selector order, and each non-null field gets the value 1. A dotted
	 * field such as "entry.qty" goes to SQLUtil.addEntryProperty as the path ["entry","qty"]. An
	 * empty selector list gives an empty map.
	 */
	private Map<String, Object> initRequiresMap(List<Map<String, Object>> selectorEntry) {
		Map<String, Object> requires = new LinkedHashMap<>(selectorEntry.size());
		for (Map<String, Object> selector : selectorEntry) {
			String field = D.s(selector.get("field"));
			if (field != null) {
				if (field.indexOf('.') < 0) {
					requires.put(field, 1);
				} else {
					String[] path = field.split("\\.");
					SQLUtil.addEntryProperty(requires, path);
				}
			}
		}
		return requires;
	}

}
