/*
 * Hands the trigger id, the trigger data rows and the extra properties on to
 * ServiceFlowGenerator.generate. It is the only handler here that passes extend_props along.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerhandle;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;

public class HubServiceFlowHandler implements HubTriggerHandler {

	@Override
	public void handle(long triggerId, List<Map<String, Object>> triggerDataList, Map<String, Object> extend_props) {
		ServiceFlowGenerator.generate(triggerId, triggerDataList, extend_props);
	}

}
