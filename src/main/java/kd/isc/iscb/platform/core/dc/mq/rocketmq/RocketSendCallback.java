/*
 * Records the outcome of an asynchronous RocketMQ send on the published message, logging it
 * together with the message id.
 */
package kd.isc.iscb.platform.core.dc.mq.rocketmq;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;

import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;

public class RocketSendCallback implements SendCallback {
	private static final Log logger = LogFactory.getLog(RocketSendCallback.class);

	private final PublishedMessage msg;

	public RocketSendCallback(PublishedMessage msg) {
		this.msg = msg;
	}

	@Override
	public void onSuccess(SendResult sendResult) {
		logger.info("send success. id=" + msg.getId() + " " + sendResult);
		// Errors from recording the outcome are logged and swallowed so they do not propagate into
		// the producer's callback.
		try {
			msg.setSuccess();
		} catch (Exception ex) {
			logger.warn("onCompletion setSuccess failed. id=" + msg.getId(), ex);
		}
	}

	@Override
	public void onException(Throwable e) {
		// The failure is logged before it is recorded, so the cause is kept even if setFailed
		// throws.
		logger.warn("onCompletion failed. id=" + msg.getId(), e);
		try {
			msg.setFailed(e);
		} catch (Exception ex) {
			logger.warn("onCompletion setFailed failed. id=" + msg.getId(), ex);
		}
	}
}
