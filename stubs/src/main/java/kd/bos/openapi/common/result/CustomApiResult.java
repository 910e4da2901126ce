// Stand-in for the host platform's API (kd.bos): the result a custom open-API controller returns to the gateway.
package kd.bos.openapi.common.result;

public class CustomApiResult<T> {
	private boolean status;
	private String errorCode, message;
	private T data;

	public boolean getStatus() { return status; }
	public void setStatus(boolean status) { this.status = status; }
	public String getErrorCode() { return errorCode; }
	public void setErrorCode(String errorCode) { this.errorCode = errorCode; }
	public String getMessage() { return message; }
	public void setMessage(String message) { this.message = message; }
	public T getData() { return data; }
	public void setData(T data) { this.data = data; }
}
