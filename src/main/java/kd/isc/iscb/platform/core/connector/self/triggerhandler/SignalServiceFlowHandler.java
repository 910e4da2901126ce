/*
 * Signals waiting service-flow logic, passing the incoming id as a registration id together with
 * the values.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;

public class SignalServiceFlowHandler implements TriggerHandler {

	@Override
	public void handle(long regId, List<?> values) {
		EventWaitingUtil.signal(regId, values);
	}

}
