/*
 * Builds a MessageQueueServer from an isc_mq_server config record; MessageQueueType calls it for
 * the factory registered under the config's type.
 */
package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;

public interface MessageQueueServerFactory {
	MessageQueueServer create(DynamicObject cfg);
}
