/*
 * Contract for a message queue connection: its config record and id, publishing to a topic, and
 * attaching or detaching topic receivers. getContext returns the given request context unchanged
 * unless an implementation overrides it per message.
 */
package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public interface MessageQueueServer {

	public DynamicObject getConfig();

	public long getId();

	public void detachListeners();

	public void attachListener(String topic, MessageReceiver receiver);

	public void publish(String topic, PublishedMessage message);

	default RequestContext getContext(RequestContext ctx, String message) {
		return ctx;
	}
}
