// Stand-in for the host platform's API (kd.bos): the application that serves an app's micro-services; in this host each app serves its own.
package kd.bos.service.lookup;

public class ServiceLookup {
	public static String getServiceAppId(String appId) {
		return appId;
	}
}
