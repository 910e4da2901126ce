/*
 * Publishes an entity event for a fired trigger by forwarding its id and values unchanged.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

import kd.isc.iscb.platform.core.dc.mq.EntityEventPublisher;

public class EntityEventPublishHandler implements TriggerHandler {

	@Override
	public void handle(long triggerId, List<?> values) {
		EntityEventPublisher.publish(triggerId, values);
	}

}
