// Stand-in for the RPA cloud's service factory (rpac/rpacp, not rebuilt here): names the RpaService stand-in for DispatchServiceHelper.
package kd.rpac.rpacp.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.rpac.rpacp.service.RpaService;

public class ServiceFactory {
	static final Map<String, String> serviceMap = new HashMap<>();

	static {
		serviceMap.put("RpaService", RpaService.class.getName());
	}
}
