// Stand-in for the host platform's API (kd.bos): this node's cluster name (setting iscb.cluster) and instance id (host name and process id).
package kd.bos.instance;

import java.lang.management.ManagementFactory;

import kd.bos.context.HostSettings;

public class Instance {
	private static final String ID = ManagementFactory.getRuntimeMXBean().getName();

	public static String getClusterName() {
		return HostSettings.get("iscb.cluster", "iscb");
	}

	public static String getInstanceId() {
		return ID;
	}
}
