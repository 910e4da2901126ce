/*
 * Builds a service flow from a fired trigger by handing the trigger id and values to the
 * generator.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;

public class ServiceFlowHandler implements TriggerHandler {

	@Override
	public void handle(long triggerId, List<?> values) {
		ServiceFlowGenerator.generate(triggerId, values);
	}

}
