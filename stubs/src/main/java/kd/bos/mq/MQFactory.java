// Stand-in for the host platform's API (kd.bos): in-JVM message queues named "<region>.<queue>"; a published message goes to the consumer
// registered for its queue on a pool thread, with the publisher's request context. Consumers come from register() and from every
// classpath file mq-consumers.properties ("<region>.<queue>=<consumer class>"), read on first use.
package kd.bos.mq;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQFactory {
	private static final Log log = LogFactory.getLog(MQFactory.class);
	private static final MQFactory INSTANCE = new MQFactory();
	private static final Map<String, MessageConsumer> consumers = new ConcurrentHashMap<>();
	private static final Map<String, List<Object[]>> waiting = new ConcurrentHashMap<>();
	private static final ExecutorService pool = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "mq-consumer");
		t.setDaemon(true);
		return t;
	});
	private static final ScheduledExecutorService retry = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "mq-retry");
		t.setDaemon(true);
		return t;
	});

	static {
		loadConsumers("mq-consumers.properties");
	}

	public static MQFactory get() {
		return INSTANCE;
	}

	public MessagePublisher createSimplePublisher(String region, String queue) {
		return new MessagePublisher(region + "." + queue);
	}

	/** Registers the consumer of a queue and hands it the messages that waited for it. */
	public static void register(String queue, MessageConsumer consumer) {
		List<Object[]> list;
		synchronized (waiting) {
			consumers.put(queue, consumer);
			list = waiting.remove(queue);
		}
		if (list != null) {
			for (Object[] m : list) {
				submit(queue, consumer, m);
			}
		}
	}

	/** Reads every classpath resource of that name (properties: queue = consumer class name) and registers the consumers. */
	public static void loadConsumers(String resource) {
		try {
			Enumeration<URL> urls = MQFactory.class.getClassLoader().getResources(resource);
			while (urls.hasMoreElements()) {
				Properties p = new Properties();
				try (InputStream in = urls.nextElement().openStream()) {
					p.load(in);
				}
				for (String q : p.stringPropertyNames()) {
					register(q, (MessageConsumer) Class.forName(p.getProperty(q).trim()).newInstance());
				}
			}
		} catch (Exception e) {
			throw new IllegalStateException("cannot read the MQ consumers of " + resource, e);
		}
	}

	static void deliver(String queue, Object message) {
		Object[] m = { message, UUID.randomUUID().toString(), RequestContext.get().copy(), false };
		MessageConsumer c;
		synchronized (waiting) {
			c = consumers.get(queue);
			if (c == null) {
				waiting.computeIfAbsent(queue, k -> new ArrayList<>()).add(m);
				return;
			}
		}
		submit(queue, c, m);
	}

	private static void submit(String queue, MessageConsumer c, Object[] m) {
		pool.execute(() -> {
			RequestContextCreator.restoreForMQ((RequestContext) m[2]);
			try {
				c.onMessage(m[0], (String) m[1], (Boolean) m[3], new MessageAcker() {
					public void ack(String id) {
						// the message was taken off the queue when it was handed over
					}

					public void deny(String id) {
						m[3] = true;
						retry.schedule(() -> submit(queue, c, m), 5, TimeUnit.SECONDS);
					}

					public void discard(String id) {
						log.info("MQ message " + id + " of " + queue + " discarded");
					}
				});
			} catch (Throwable e) {
				log.warn("MQ consumer of " + queue + " failed on message " + m[1], e);
			}
		});
	}
}
