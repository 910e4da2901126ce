/*
 * Hands each message delivered by the MQS client's listener callback to the MessageReceiver given
 * at construction, passing on only the message body.
 */
package kd.isc.iscb.platform.core.dc.mq.mqs;

import com.huawei.it.eip.ump.client.consumer.ConsumeStatus;
import com.huawei.it.eip.ump.client.listener.MessageListener;
import com.huawei.it.eip.ump.common.message.Message;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

/**
 * MQS MessageListener实现，将消息分发到指定的MessageReceiver进行处理
 */
public class MqsMessageListener implements MessageListener {
    private static final Log LOG = LogFactory.getLog(MqsMessageListener.class);

    private final MessageReceiver receiver;

    public MqsMessageListener(MessageReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public ConsumeStatus consume(Message um) {
        try {
            receiver.handleMessage(um.getBody());
        } catch (Exception e){
            LOG.warn("failed to handle message.", e);
        }
        // Success is returned even when the receiver throws, so a message that fails to process is
        // only logged and is still reported to the client as consumed.
        return ConsumeStatus.CONSUME_SUCCESS;
    }

}
