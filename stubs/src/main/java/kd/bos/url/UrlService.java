// Stand-in for the host platform's API (kd.bos): the host's base URL (setting iscb.url, default http://localhost:<iscb.http.port>/ierp).
package kd.bos.url;

import kd.bos.context.HostSettings;

public class UrlService {
	public static String getDomainContextUrl() {
		return HostSettings.get("iscb.url", "http://localhost:" + HostSettings.get("iscb.http.port", "8080") + "/ierp");
	}
}
