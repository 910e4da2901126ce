// Stand-in for the host platform's API (kd.bos): publishes messages to one in-JVM queue.
package kd.bos.mq;

public class MessagePublisher implements AutoCloseable {
	private final String queue;

	MessagePublisher(String queue) {
		this.queue = queue;
	}

	public void publish(Object message) {
		MQFactory.deliver(queue, message);
	}

	public void close() {
		// an in-JVM queue holds no connection to release
	}
}
