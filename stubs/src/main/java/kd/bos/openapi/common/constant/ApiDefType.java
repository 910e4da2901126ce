// Stand-in for the host platform's API (kd.bos): how a custom open API is defined (code stored in openapi_customapi.apideftype).
package kd.bos.openapi.common.constant;

public enum ApiDefType {
	WSDL("2");

	private final String code;

	ApiDefType(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
