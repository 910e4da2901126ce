// Stand-in for the host platform's API (kd.bos): the applications a user may use: those of setting iscb.user.apps (comma list; default ISC's app TV3/VDJ86RC).
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.List;

import kd.bos.context.HostSettings;

public class PermissionServiceHelper {
	public static List<String> getUserBizApps(long userId) {
		return Arrays.asList(HostSettings.get("iscb.user.apps", "TV3/VDJ86RC").split("\\s*,\\s*"));
	}
}
