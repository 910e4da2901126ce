/*
 * Computes a one-way digest of text. The UTF-8 bytes go through a JDK MessageDigest and come back
 * as standard Base64, and an unknown algorithm name becomes IllegalArgumentException.
 */
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public final class EncryptUtil {
	private EncryptUtil() {
	}

	/** The digest ("MD5", "SHA-256", ...) of the UTF-8 text, Base64-encoded. */
	public static String encrypt(String src, String algorithm) {
		try {
			byte[] d = MessageDigest.getInstance(algorithm).digest(src.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(d);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("unknown algorithm " + algorithm, e);
		}
	}
}
