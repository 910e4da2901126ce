/*
 * Passes the trigger id and the source rows to EntityEventPublisher.publish; the extend_props map
 * is not used, so any extra parameters are dropped.
 */
package kd.isc.iscb.platform.core.connector.ischub.triggerhandle;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.mq.EntityEventPublisher;

public class HubEntityPublishHandler implements HubTriggerHandler {

	@Override
	public void handle(long triggerId, List<Map<String, Object>> src_list, Map<String, Object> extend_props) {
		EntityEventPublisher.publish(triggerId, src_list);
	}

}
