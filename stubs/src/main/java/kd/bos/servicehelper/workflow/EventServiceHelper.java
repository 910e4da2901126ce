// Stand-in for the host platform's API (kd.bos): a business event goes to its subscribers through the in-JVM MQ queue "bec.<event number>".
package kd.bos.servicehelper.workflow;

import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class EventServiceHelper {
	public static void triggerEventSubscribe(String eventNumber, String json) {
		try (MessagePublisher p = MQFactory.get().createSimplePublisher("bec", eventNumber)) {
			p.publish(json);
		}
	}
}
