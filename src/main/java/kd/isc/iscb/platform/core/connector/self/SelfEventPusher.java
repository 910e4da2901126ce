/*
 * Dispatches pushed event rows to a handler chosen by trigger type. A static table, filled once
 * when the class loads, maps five trigger types to their handlers. push resolves the type string,
 * looks up the handler and passes it the trigger id as a long together with the rows. A type with
 * no handler fails with an exception naming the raw string.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.self.triggerhandler.CallApiHandler;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataCopyHandler;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.EntityEventPublishHandler;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.ServiceFlowHandler;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.SignalServiceFlowHandler;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.TriggerHandler;
import kd.isc.iscb.util.connector.DataPusher;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.D;

public class SelfEventPusher implements DataPusher {

	/**
	 * EnumMap keyed by trigger type, shared by all instances and only read after the static block
	 * fills it.
	 */
	private static Map<EventBindingUtil.TriggerType, TriggerHandler> eventHandlers = new EnumMap<>(
			EventBindingUtil.TriggerType.class);

	static {
		eventHandlers.put(EventBindingUtil.TriggerType.DataCopyTrigger, new DataCopyHandler());
		eventHandlers.put(EventBindingUtil.TriggerType.EntityEventTrigger, new EntityEventPublishHandler());
		eventHandlers.put(EventBindingUtil.TriggerType.ServiceFlowTrigger, new ServiceFlowHandler());
		eventHandlers.put(EventBindingUtil.TriggerType.APITrigger, new CallApiHandler());
		eventHandlers.put(EventBindingUtil.TriggerType.ServiceFlowEventWaiting, new SignalServiceFlowHandler());
	}

	public void push(Connection cn, String isc_hub, String trigger_type, String trigger_id,
			Collection<Map<String, Object>> values) {
		EventBindingUtil.TriggerType type = EventBindingUtil.TriggerType.get(trigger_type);
		TriggerHandler triggerHandler = eventHandlers.get(type);
		if (triggerHandler != null) {
			// toArray copies the rows, so the handler receives a fixed-size List whatever
			// Collection type was passed in.
			triggerHandler.handle(D.l(trigger_id), Arrays.asList(values.toArray()));
		} else {
			// Reached when the resolved type has no entry in the table; the message carries the
			// raw trigger_type string.
			throw new UnsupportedOperationException("TODO-trigger_type=" + trigger_type);
		}
	}

}
