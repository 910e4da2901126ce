/*
 * Logs each message delivered to it and then acknowledges it: byte arrays are decoded as UTF-8
 * text, and other objects are rendered as pretty-printed JSON that keeps null map values.
 */
package kd.isc.iscb.platform.core.dc.mq.rabbit.internal;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.nio.charset.StandardCharsets;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public class InternalRabbitMessageConsumer implements MessageConsumer {

	private static final Log LOG = LogFactory.getLog(InternalRabbitMessageConsumer.class);

	@Override
	public void onMessage(Object message, String messageId, boolean redelivered, MessageAcker acker) {
		String msgStr = null;
		if (message instanceof byte[]) {
			msgStr = new String((byte[]) message, StandardCharsets.UTF_8);
		} else {
			msgStr = JSON.toJSONString(message, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);

		}
		LOG.info("InternalRabbitMessageConsumer:\r\n" + msgStr);
		// The acknowledgement follows logging whatever the content, so every delivered message is
		// acknowledged once it has been logged.
		acker.ack(messageId);
	}
}
