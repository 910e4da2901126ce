/*
 * Collects the session cookie from the response headers of the login call.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.cookie;

import java.net.HttpURLConnection;

import kd.isc.iscb.util.misc.NetUtil;

public class CookieReader implements NetUtil.ConnectionDecorator {

	private String CookieVal = null ;

	@Override
	public void beforeSubmit(HttpURLConnection http) {

	}

	@Override
	public void afterSubmit(HttpURLConnection http) {

		int i = 1;
		String key = null;
		//需要获取cookie字段中的kdservice-sessionid字段
		//示例为Set-Cookie: kdservice-sessionid=xxxxxxxxxxxxxx;domain=X;path=/,X为域名/ip  127.0.0.1
		while ((key = http.getHeaderFieldKey(i)) != null) {
			if (key.equalsIgnoreCase("Set-Cookie")) {
				String tempCookieVal = http.getHeaderField(i);
				if (tempCookieVal.startsWith("kdservice-sessionid")) {
					this.CookieVal = tempCookieVal;
					break;
				}
			}

			i++;
		}

	}

	public String getCookieVal() {
		return CookieVal;
	}

}
