// Stand-in for the host platform's API (kd.bos): the public system parameters; this host has only "showstacktrace" (setting iscb.showstacktrace).
package kd.bos.param;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.HostSettings;

public class ParameterReader {
	public static Map<String, Object> loadPublicParameterFromCache() {
		Map<String, Object> map = new HashMap<>();
		map.put("showstacktrace", HostSettings.get("iscb.showstacktrace", "false"));
		return map;
	}
}
