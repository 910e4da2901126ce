// Stand-in for the host platform's API (kd.bos): a tenant's system property, read from the settings ("<tenant>.<key>", else "<key>").
package kd.bos.login.utils;

public class SystemPropertyUtils {
	public static String getProptyByTenant(String key, String tenantId) {
		return kd.bos.session.SystemPropertyUtils.getProptyByTenant(key, tenantId);
	}
}
