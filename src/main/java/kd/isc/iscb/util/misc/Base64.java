package kd.isc.iscb.util.misc;

/**
 * Standard Base64 (with '+', '/' and padding).
 */
public final class Base64 {

	private Base64() {
	}

	public static byte[] encode(byte[] bytes) {
		return java.util.Base64.getEncoder().encode(bytes);
	}
}
