// Stand-in for the MQS client (com.huawei.it.eip.ump, served by no registry): a listener's answer to a message.
package com.huawei.it.eip.ump.client.consumer;

public enum ConsumeStatus {
	CONSUME_SUCCESS, RECONSUME_LATER
}
