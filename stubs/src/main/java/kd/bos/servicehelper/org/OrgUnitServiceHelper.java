// Stand-in for the host platform's API (kd.bos): the root organisation of this host (id 100000, setting iscb.org.root).
package kd.bos.servicehelper.org;

import kd.bos.context.HostSettings;

public class OrgUnitServiceHelper {
	public static long getRootOrgId() {
		return Long.parseLong(HostSettings.get("iscb.org.root", "100000"));
	}
}
