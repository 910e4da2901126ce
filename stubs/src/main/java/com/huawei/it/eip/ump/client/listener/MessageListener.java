// Stand-in for the MQS client (com.huawei.it.eip.ump, served by no registry): receives the messages of a subscription.
package com.huawei.it.eip.ump.client.listener;

import com.huawei.it.eip.ump.client.consumer.ConsumeStatus;
import com.huawei.it.eip.ump.common.message.Message;

public interface MessageListener {
	ConsumeStatus consume(Message message);
}
