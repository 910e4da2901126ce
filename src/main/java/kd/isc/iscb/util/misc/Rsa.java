package kd.isc.iscb.util.misc;

import java.math.BigInteger;

import kd.isc.iscb.util.dt.D;

/**
 * Plain RSA with a public key written "modulus,exponent" in decimal.
 */
public final class Rsa {

	private Rsa() {
	}

	/**
	 * Opens a signature (a decimal number) with the public key and returns the signed text (UTF-8), or null
	 * when the signature is not a number.
	 */
	public static String decrypt(String sign, String publicKey) {
		if (sign == null) {
			return null;
		}
		int i = publicKey.indexOf(',');
		BigInteger n = new BigInteger(publicKey.substring(0, i).trim());
		BigInteger e = new BigInteger(publicKey.substring(i + 1).trim());
		BigInteger c;
		try {
			c = new BigInteger(sign.trim());
		} catch (NumberFormatException ex) {
			return null;
		}
		byte[] bytes = c.modPow(e, n).toByteArray();
		int from = bytes.length > 0 && bytes[0] == 0 ? 1 : 0;
		return new String(bytes, from, bytes.length - from, D.UTF_8);
	}
}
