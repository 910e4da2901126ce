/*
 * Routes a fired trigger to the API event utility, passing its id and values unchanged.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

import kd.isc.iscb.platform.core.api.ApiEventTriggerUtil;

public class CallApiHandler implements TriggerHandler {

	@Override
	public void handle(long triggerId, List<?> values) {
		ApiEventTriggerUtil.invoke(triggerId, values);
	}

}
