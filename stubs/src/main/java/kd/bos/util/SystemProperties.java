// Stand-in for the host platform's API (kd.bos): a setting read as a system property, else an environment variable.
package kd.bos.util;

import kd.bos.context.HostSettings;

public class SystemProperties {
	public static String getWithEnv(String key) {
		return HostSettings.get(key, null);
	}
}
