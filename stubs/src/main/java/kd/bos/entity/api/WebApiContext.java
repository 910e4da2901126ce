// Stand-in for the host platform's API (kd.bos): the request of a web-API call (URL, query parameters, body data), made by the open-API gateway.
package kd.bos.entity.api;

import java.util.Map;

public class WebApiContext {
	private final String requestURL;
	private final Map<String, Object> queryString, data;

	public WebApiContext(String requestURL, Map<String, Object> queryString, Map<String, Object> data) {
		this.requestURL = requestURL;
		this.queryString = queryString;
		this.data = data;
	}

	public String getRequestURL() { return requestURL; }
	public Map<String, Object> getQueryString() { return queryString; }
	public Map<String, Object> getData() { return data; }
}
