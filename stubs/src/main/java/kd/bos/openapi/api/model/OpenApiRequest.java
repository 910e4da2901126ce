// Stand-in for the host platform's API (kd.bos): an open-API request as the gateway received it (URL, query parameters, API, body).
package kd.bos.openapi.api.model;

import java.util.Map;

public class OpenApiRequest<T> {
	private final String httpRequestUrl;
	private final Map<String, String> httpQueryString;
	private final ServiceApiData serviceApiData;
	private final T body;

	public OpenApiRequest(String httpRequestUrl, Map<String, String> httpQueryString, ServiceApiData serviceApiData, T body) {
		this.httpRequestUrl = httpRequestUrl;
		this.httpQueryString = httpQueryString;
		this.serviceApiData = serviceApiData;
		this.body = body;
	}

	public String getHttpRequestUrl() { return httpRequestUrl; }
	public Map<String, String> getHttpQueryString() { return httpQueryString; }
	public ServiceApiData getServiceApiData() { return serviceApiData; }
	public T getBody() { return body; }
}
