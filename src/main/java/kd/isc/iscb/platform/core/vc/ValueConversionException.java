/*
 * Business exception for value-conversion failures, with or without an underlying cause.
 */
package kd.isc.iscb.platform.core.vc;

import kd.isc.iscb.util.except.IscBizException;

public final class ValueConversionException extends IscBizException {
	private static final long serialVersionUID = -6405794381154597240L;

	public ValueConversionException(String message, Throwable cause) {
		super(message, cause);
	}

	public ValueConversionException(String message) {
		super(message);
	}
}
