// Stand-in for the host platform's API (kd.bos): a business error with a message for the user.
package kd.bos.exception;

public class KDBizException extends KDException {
	private static final long serialVersionUID = 1L;

	public KDBizException(String message) {
		super(new ErrorCode("bos.biz", message));
	}

	@Override
	public String getMessage() {
		return getErrorCode().getMessage();
	}
}
