/*
 * Starts a data copy run for the trigger with the source rows, marked with the ISC_HUB_EVT init
 * type; the extend_props map is not used.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerhandle;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DataCopyTask;

public class HubDataCopyHandler implements HubTriggerHandler {

	@Override
	public void handle(long triggerId, List<Map<String, Object>> src_list, Map<String, Object> extend_props) {
		DataCopyOpenApi.start(triggerId, src_list, DataCopyTask.InitType.ISC_HUB_EVT);
	}

}
