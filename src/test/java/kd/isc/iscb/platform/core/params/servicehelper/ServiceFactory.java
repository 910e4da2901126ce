package kd.isc.iscb.platform.core.params.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/** The micro-services of a calling app "isc.iscb.platform.core.params" as the host finds them: one that keeps the callbacks it gets. */
public class ServiceFactory {
	/**
	 * Maps service name to implementing class name. It is filled once, when the class loads.
	 */
	static final Map<String, String> serviceMap = new HashMap<>();
	public static final BlockingQueue<Map<String, Object>> CALLS = new LinkedBlockingQueue<>();

	static {
		serviceMap.put("CallbackService", CallbackService.class.getName());
	}

	public static class CallbackService {
		public void done(Map<String, Object> response) {
			// Queued so the test can block on poll until the call arrives.
			CALLS.add(response);
		}
	}
}
