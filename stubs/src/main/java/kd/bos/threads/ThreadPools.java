// Stand-in for the host platform's API (kd.bos): makes thread pools of at most maxSize threads that end when idle; extra tasks wait in a queue.
package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadPools {
	public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
		AtomicInteger n = new AtomicInteger();
		ThreadPoolExecutor e = new ThreadPoolExecutor(maxSize, maxSize, 60, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), r -> {
			Thread t = new Thread(r, name + "-" + n.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		e.allowCoreThreadTimeOut(true);
		return new ThreadPool(e);
	}

	public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize, String appId) {
		return newCachedThreadPool(appId + "-" + name, coreSize, maxSize);
	}
}
