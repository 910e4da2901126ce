// Stand-in for the host platform's API (kd.bos): an error code with its message.
package kd.bos.exception;

public class ErrorCode {
	private final String code, message;

	public ErrorCode(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() { return code; }
	public String getMessage() { return message; }
}
