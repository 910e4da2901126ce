/*
 * Adds a stored cookie value to each outgoing request as the Cookie header.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.cookie;

import java.net.HttpURLConnection;

import kd.isc.iscb.util.misc.NetUtil;

public class CookieSetter implements NetUtil.ConnectionDecorator {

	private String CookieVal;

	public CookieSetter(String cookieVal) {
		this.CookieVal = cookieVal;
	}

	@Override
	public void beforeSubmit(HttpURLConnection http) {
		http.setRequestProperty("Cookie", CookieVal);
	}

	@Override
	public void afterSubmit(HttpURLConnection http) {
	}
}
