/*
 * Receives RabbitMQ deliveries for one subscribed queue, passes each body to the MessageReceiver,
 * and then acknowledges that delivery on the channel it arrived on. Processing failures are logged
 * rather than rethrown, and the other lifecycle callbacks do nothing.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Consumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

final class MessageConsumer implements Consumer {
    private static Log logger = LogFactory.getLog(MessageConsumer.class);

    private MessageReceiver receiver;
    private Channel channel;

    public MessageConsumer(Channel channel, MessageReceiver receiver) {
        this.channel = channel;
        this.receiver = receiver;
    }

    @Override
    public void handleRecoverOk(String consumerTag) {
    }

    @Override
    public void handleDelivery(String consumerTag, Envelope env, AMQP.BasicProperties properties, byte[] body) {
        try {
            // The queue is consumed with automatic acknowledgement off, which is why the finally
            // block acks each delivery itself, including one whose handling threw.
            receiver.handleMessage(body);
        } catch (Throwable t) {
            logger.warn("failed to handle message.", t);
        } finally {
            // RabbitMQ必须需要ack才能从队列中清除，处理失败时也ack。
            ack(channel, env);
        }
    }

    private static void ack(Channel channel, Envelope env) {
        // TODO 分析ack失败的原因
        try {
            // Because multiple is false, only this delivery's tag is acknowledged and earlier
            // unacknowledged deliveries are left alone; an ack failure is only logged.
            channel.basicAck(env.getDeliveryTag(), false);
        } catch (Throwable e) {
            logger.warn("failed to ack invocation delivery.", e);
        }
    }

    @Override
    public void handleShutdownSignal(String consumerTag, ShutdownSignalException op) {

    }

    @Override
    public void handleConsumeOk(String consumerTag) {
    }

    @Override
    public void handleCancel(String consumerTag) throws IOException {

    }

    @Override
    public void handleCancelOk(String consumerTag) {

    }
}
