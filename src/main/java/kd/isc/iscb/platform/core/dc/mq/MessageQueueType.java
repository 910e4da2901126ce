/*
 * Holds the queue type names and builds a server by looking up, in FactoryManager, the factory
 * registered under the config's "type" value.
 */
package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.dt.D;

public final class MessageQueueType {
	public static final String InternalRabbit = "InternalRabbit";
	public static final String ExternalKafka = "ExternalKafka";
	public static final String ExternalRabbit = "ExternalRabbit";
	public static final String ExternalRocket = "ExternalRocket";
	public static final String ExternalMqs = "ExternalMqs";
	public static final String ExternalActive = "ExternalActive";
	public static final String ExternalMsmq = "ExternalMsmq";

	/**
	 * Any registered object that is not a MessageQueueServerFactory causes an
	 * IllegalArgumentException naming the type and the object's class.
	 */
	public static MessageQueueServer create(DynamicObject cfg) {
		String type = D.s(cfg.get("type"));
		Object factory = FactoryManager.get(type);
		if (factory instanceof MessageQueueServerFactory) {
			return ((MessageQueueServerFactory) factory).create(cfg);
		}
		String text = "类型（" + type + "）关联的工厂类（" + factory.getClass().getName() + "）没有实现接口（MessageQueueServerFactory）！";
		throw new IllegalArgumentException(text);
	}
}
