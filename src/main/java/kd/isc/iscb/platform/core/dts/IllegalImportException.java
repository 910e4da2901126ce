/*
 * Checked exception for a rejected import, built from a message or wrapping a cause with its
 * message.
 */
package kd.isc.iscb.platform.core.dts;

public class IllegalImportException extends Exception {

	private static final long serialVersionUID = 1814141545713768510L;

	protected IllegalImportException(String message) {
		super(message);
	}
	
	public IllegalImportException(Throwable e) {
		super(e.getMessage(), e);
	}
}
