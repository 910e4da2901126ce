/*
 * Signals a waiting service flow with the registration id and the trigger data through
 * EventWaitingUtil.signal; extend_props is not used.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerhandle;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;

public class HubServiceFlowWaitingHandler implements HubTriggerHandler {

	@Override
	public void handle(long regId, List<Map<String, Object>> triggerDataList, Map<String, Object> extend_props) {
		EventWaitingUtil.signal(regId, triggerDataList);
	}

}
