// Stand-in for the host platform's API (kd.bos): calls a micro-service of this JVM, found in the static serviceMap (service name -> class)
// of kd.bos.service.ServiceFactory or kd.<cloud>.<app>.servicehelper.ServiceFactory; any other service fails.
package kd.bos.servicehelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;

public class DispatchServiceHelper {
	/**
	 * The appId argument is ignored, and every BOS service is looked up in the one local
	 * ServiceFactory. In the platform, the app id selects the application whose service receives
	 * the call.
	 */
	public static Object invokeBOSService(String appId, String service, String method, Object... args) {
		return invoke("kd.bos.service.ServiceFactory", service, method, args);
	}

	public static Object invokeBizService(String cloudId, String appId, String service, String method, Object... args) {
		return invoke("kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory", service, method, args);
	}

	public static Object invokeService(String cloudId, String appId, String service, String method, Object... args) {
		return invokeBizService(cloudId, appId, service, method, args);
	}

	private static Object invoke(String factory, String service, String method, Object[] args) {
		int n = args == null ? 0 : args.length;
		String impl = null;
		try {
			Field f = Class.forName(factory).getDeclaredField("serviceMap");
			f.setAccessible(true);
			impl = (String) ((Map<?, ?>) f.get(null)).get(service);
		} catch (ReflectiveOperationException e) {
			// the factory is not in this JVM: the service is not either
		}
		if (impl == null) {
			throw new KDBizException("micro-service " + service + " (" + factory + ") is not available in this host");
		}
		try {
			Class<?> c = Class.forName(impl);
			for (Method m : c.getMethods()) {
				if (m.getName().equals(method) && m.getParameterCount() == n) {
					return m.invoke(ServiceFactory.getService(c), args);
				}
			}
		} catch (InvocationTargetException e) {
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new KDBizException(String.valueOf(e.getCause()));
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot call " + impl + "." + method, e);
		}
		throw new KDBizException("micro-service " + service + " has no method " + method + " with " + n + " parameters");
	}
}
