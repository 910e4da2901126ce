/*
 * Marks failures of FTP work as business exceptions, built from a message, a cause or a format.
 */
package kd.isc.iscb.platform.core.connector.ftp.util;

import kd.isc.iscb.util.except.IscBizException;

/** An error of an FTP operation. */
public class IscFtpException extends IscBizException {
	private static final long serialVersionUID = 1L;

	public IscFtpException(String message) {
		super(message);
	}

	public IscFtpException(Throwable cause) {
		// When the cause has no message, its toString() is used instead.
		super(cause.getMessage() == null ? cause.toString() : cause.getMessage(), cause);
	}

	public IscFtpException(String message, Throwable cause) {
		super(message, cause);
	}

	public IscFtpException(String format, Object... args) {
		super(String.format(format, args));
	}
}
