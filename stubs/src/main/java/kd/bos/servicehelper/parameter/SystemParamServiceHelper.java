// Stand-in for the host platform's API (kd.bos): an application parameter, read from the settings as iscb.appparam.<key> (none by default).
package kd.bos.servicehelper.parameter;

import kd.bos.context.HostSettings;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {
	public static Object loadAppParameterFromCache(AppParam param, String key) {
		return HostSettings.get("iscb.appparam." + key, null);
	}
}
