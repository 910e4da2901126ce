/*
 * Consumes queued entity-operation events whose body is a map of entity, operation and a
 * DynamicObject array, and hands them to RegisterOpActionQueue.execute. Messages are acked only
 * after a successful delivery. Failures inside execute are wrapped as IscBizException and denied,
 * which the log marks as to be resent. Any other exception, such as a bad message shape, discards
 * the message after logging it as JSON.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class EventExceptionConsumer implements MessageConsumer {

    private static final Log LOGGER = LogFactory.getLog(EventExceptionConsumer.class);

    @Override
    public void onMessage(Object message, String messageId, boolean resend, MessageAcker messageAcker) {
        try {
            Map<String, Object> map = (Map<String, Object>) message;
            String entity = D.s(map.get("entity"));
            String operation = D.s(map.get("operation"));
            DynamicObject[] objects = (DynamicObject[]) map.get("data");
            deliverMessage(entity, operation, objects);
            // The ack is reached only when delivery returned normally, and any exception skips it.
            messageAcker.ack(messageId);
        } catch (Exception e) {
            handleException(message, messageId, messageAcker, e);
        }
    }

    private void deliverMessage(String entity, String operation, DynamicObject[] objects) {
        try {
            RegisterOpActionQueue.execute(entity, operation, objects);
        } catch (Exception e) {
            // The wrapping routes every delivery failure to the deny branch of handleException.
            throw new IscBizException(e);
        }
    }

    private void handleException(Object message, String messageId, MessageAcker messageAcker, Exception e) {
        if (e instanceof IscBizException) {
            LOGGER.warn("单据事件消费异常，将被重发，消息id：" + messageId, e);
            messageAcker.deny(messageId);
        } else {
            LOGGER.warn(String.format("单据事件消费异常，将被丢弃，消息id：%s，消息内容：%s.", messageId, SerializationUtils.toJsonString(message)), e);
            messageAcker.discard(messageId);
        }
    }

}
