// Stand-in for the host platform's API (kd.bos): a tenant's system property, read from the settings ("<tenant>.<key>", else "<key>").
package kd.bos.session;

import kd.bos.context.HostSettings;

public class SystemPropertyUtils {
	public static String getProptyByTenant(String key, String tenantId) {
		return HostSettings.get(tenantId + "." + key, HostSettings.get(key, null));
	}
}
