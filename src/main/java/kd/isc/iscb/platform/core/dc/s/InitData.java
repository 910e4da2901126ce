/*
 * Prepares the initial payloads for a connection: trigger bindings, permissions, and event log
 * settings. Each constant's prepareData works from the ConnectionWrapper's config and returns an
 * untyped object, and getValue gives its code of 1, 2 or 4.
 */
package kd.isc.iscb.platform.core.dc.s;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorPermissionPusher;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.bean.BatchTriggerInfo;
import kd.isc.iscb.util.bean.EachTriggerInfo;

/**
 * 初始化数据
 *
 */
public enum InitData {

	Bindings(1) {
		@Override
		public Object prepareData(ConnectionWrapper cn) {
			String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
			BatchTriggerInfo batchTriggerInfo = new BatchTriggerInfo(iscHub);
			List<EachTriggerInfo> triggerInfoList = new ArrayList<>();
			long dbLinkId = cn.getConfig().getLong("id");
			// Every TriggerType contributes its finder's list for this link, so a constant added
			// there is picked up here.
			for (TriggerType triggerType : TriggerType.values()) {
				TriggerFinder finder = triggerType.getTriggerFinder(dbLinkId);
				triggerInfoList.addAll(finder.findTriggerList());
			}
			// Sorted by the trigger id's decimal string, so ids 9 and 10 come out as 10 then 9.
			// Ids from all trigger types share one order.
			triggerInfoList.sort(Comparator.comparing(a -> String.valueOf(a.getTriggerId())));
			batchTriggerInfo.setTriggers(triggerInfoList);
			return batchTriggerInfo;
		}
	},
	Autoritys(2) {
		@Override
		public Object prepareData(ConnectionWrapper cn) {
			return ConnectorPermissionPusher.readPermission(cn);
		}
	},
	EventLog(4) {
		@Override
		public Object prepareData(ConnectionWrapper cn) {
			Map<String, Object> map = new HashMap<>();
			map.put("iscHub", ConnectorUtil.getIscHub(cn.getConfig()));
			return map;
		}
	};

	private final int value;

	private InitData(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}

	public abstract Object prepareData(ConnectionWrapper cn);
}
