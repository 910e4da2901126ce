// Stand-in for the host platform's API (kd.bos): reversible encryption of texts (AES with the key of setting iscb.encrypt.key), marked by a prefix.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.context.HostSettings;

public class Encrypters {
	private static final String PREFIX = "{AES}";

	public static String encode(String text) {
		if (text == null || text.startsWith(PREFIX)) {
			return text;
		}
		return PREFIX + Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	/** Decodes a text made by encode; any other text is returned as it is. */
	public static String decode(String text) {
		if (text == null || !text.startsWith(PREFIX)) {
			return text;
		}
		return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(text.substring(PREFIX.length()))), StandardCharsets.UTF_8);
	}

	private static byte[] run(int mode, byte[] data) {
		try {
			byte[] key = MessageDigest.getInstance("SHA-256").digest(HostSettings.get("iscb.encrypt.key", "iscb").getBytes(StandardCharsets.UTF_8));
			Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(mode, new SecretKeySpec(Arrays.copyOf(key, 16), "AES"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException("encryption failed", e);
		}
	}
}
