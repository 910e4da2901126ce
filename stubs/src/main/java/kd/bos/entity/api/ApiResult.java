// Stand-in for the host platform's API (kd.bos): the result of a web API call (success, data, message, error code).
package kd.bos.entity.api;

public class ApiResult {
	private boolean success;
	private Object data;
	private String message = "";
	private String errorCode = "0";

	public static ApiResult success(Object data) {
		ApiResult r = new ApiResult();
		r.success = true;
		r.data = data;
		return r;
	}

	public static ApiResult fail(String message) {
		ApiResult r = new ApiResult();
		r.message = message;
		r.errorCode = "400";
		return r;
	}

	public static ApiResult ex(Throwable e) {
		ApiResult r = fail(String.valueOf(e.getMessage() != null ? e.getMessage() : e));
		r.errorCode = "500";
		return r;
	}

	public boolean getSuccess() { return success; }
	public void setSuccess(boolean success) { this.success = success; }
	public Object getData() { return data; }
	public void setData(Object data) { this.data = data; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public String getErrorCode() { return errorCode; }
	public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
}
