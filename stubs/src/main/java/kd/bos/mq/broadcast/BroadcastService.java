// Stand-in for the host platform's API (kd.bos): a cluster broadcast; this host is one node, so the named public static method is called here, now.
package kd.bos.mq.broadcast;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BroadcastService {
	private static final Log log = LogFactory.getLog(BroadcastService.class);

	public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] args) {
		try {
			int n = args == null ? 0 : args.length;
			for (Method m : Class.forName(className).getDeclaredMethods()) {
				if (m.getName().equals(methodName) && m.getParameterCount() == n && Modifier.isStatic(m.getModifiers())) {
					m.setAccessible(true);
					m.invoke(null, args);
					return;
				}
			}
			log.warn("broadcast target not found: " + className + "." + methodName + "/" + n);
		} catch (Throwable e) {
			log.warn("broadcast " + className + "." + methodName + " failed", e);
		}
	}
}
