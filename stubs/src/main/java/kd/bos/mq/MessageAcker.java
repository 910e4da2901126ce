// Stand-in for the host platform's API (kd.bos): the consumer's answer to a delivered message.
package kd.bos.mq;

public interface MessageAcker {
	/** The message is done. */
	void ack(String messageId);

	/** The message failed and is delivered again later. */
	void deny(String messageId);

	/** The message is dropped. */
	void discard(String messageId);
}
