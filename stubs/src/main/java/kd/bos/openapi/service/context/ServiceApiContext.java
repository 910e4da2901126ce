// Stand-in for the host platform's API (kd.bos): the open-API request being served on this thread; the gateway sets it around the call.
package kd.bos.openapi.service.context;

import kd.bos.openapi.api.model.OpenApiRequest;

public class ServiceApiContext {
	private static final ThreadLocal<OpenApiRequest<Object>> REQUEST = new ThreadLocal<>();

	public static OpenApiRequest<Object> getRequest() {
		return REQUEST.get();
	}

	public static void setRequest(OpenApiRequest<Object> request) {
		if (request == null) {
			REQUEST.remove();
		} else {
			REQUEST.set(request);
		}
	}
}
