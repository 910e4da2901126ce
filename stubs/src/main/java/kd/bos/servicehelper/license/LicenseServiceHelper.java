// Stand-in for the host platform's API (kd.bos): this host has no licence and no licence server: no product information,
// no licensed users, no version, and not the trial mode.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Map;

public class LicenseServiceHelper {
	public static Map<String, String> getProductInfo() {
		return Collections.emptyMap();
	}

	/** 0: a normal (not trial) installation. */
	public static int getModeType() {
		return 0;
	}

	public static int getTotalNumber(int groupId) {
		return 0;
	}

	/** No product version is licensed. */
	public static String getProductVersion() {
		return null;
	}
}
