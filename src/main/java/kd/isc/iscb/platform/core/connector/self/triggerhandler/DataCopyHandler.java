/*
 * Starts a data copy for a fired trigger, passing its id and the values cast to a raw List.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;

public class DataCopyHandler implements TriggerHandler {

	@Override
	public void handle(long triggerId, List<?> values) {
		DataCopyOpenApi.start(triggerId, (List)values);
	}

}
