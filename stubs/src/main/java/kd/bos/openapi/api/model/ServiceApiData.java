// Stand-in for the host platform's API (kd.bos): the open API a request is for (its number).
package kd.bos.openapi.api.model;

public class ServiceApiData {
	private final String apiNumber;

	public ServiceApiData(String apiNumber) {
		this.apiNumber = apiNumber;
	}

	public String getApiNumber() { return apiNumber; }
}
