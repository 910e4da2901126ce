/*
 * Contract for the trigger handlers: one call takes an id and a list of values.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import java.util.List;

public interface TriggerHandler {

	void handle(long triggerId, List<?> values);

}
