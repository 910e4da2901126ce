/*
 * Turns byte arrays into lower-case hexadecimal text and back. encode writes two digits per byte,
 * high nibble first. decode trims the text and accepts either letter case.
 */
package kd.isc.iscb.util.dt.i;

/**
 * Hexadecimal text of bytes (lower case) and back.
 */
public final class Hex {

	private static final char[] DIGITS = "0123456789abcdef".toCharArray();

	private Hex() {
	}

	public static String encode(byte[] bytes) {
		char[] cs = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// The mask drops sign-extended bits. For byte 0xAB (-85), -85 >> 4 is -6, and -6 & 0xf
			// is 10, which gives the digit 'a'.
			cs[i * 2] = DIGITS[(bytes[i] >> 4) & 0xf];
			cs[i * 2 + 1] = DIGITS[bytes[i] & 0xf];
		}
		return new String(cs);
	}

	public static byte[] decode(String s) {
		s = s.trim();
		// Text of odd length cannot be split into pairs of digits, so it is rejected before any
		// byte is allocated.
		if ((s.length() & 1) != 0) {
			throw new IllegalArgumentException("Invalid hex string: " + s);
		}
		byte[] bytes = new byte[s.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int h = Character.digit(s.charAt(i * 2), 16);
			int l = Character.digit(s.charAt(i * 2 + 1), 16);
			if (h < 0 || l < 0) {
				throw new IllegalArgumentException("Invalid hex string: " + s);
			}
			// For "ab", h is 10 and l is 11, so (10 << 4) | 11 is 171, stored as the byte -85.
			bytes[i] = (byte) ((h << 4) | l);
		}
		return bytes;
	}
}
