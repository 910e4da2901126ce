package kd.isc.iscb.util.misc;

import java.security.GeneralSecurityException;

import javax.crypto.spec.SecretKeySpec;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Symmetric text encryption: AES (ECB, PKCS5 padding) with the first 16 bytes of the MD5 of the key;
 * the cipher text is hexadecimal, so it can stand in a URL.
 */
public final class Cipher {

	public static final String DEFAULT_KEY = "kd.isc.iscb/3A6F1D0C-2B7E-4C59-9E13-5D8A70B4F2C6";

	private Cipher() {
	}

	public static String encrypt(String text) {
		return encrypt(text, DEFAULT_KEY);
	}

	public static String encrypt(String text, String key) {
		return Hex.encode(run(javax.crypto.Cipher.ENCRYPT_MODE, text.getBytes(D.UTF_8), key));
	}

	public static String decrypt(String text) {
		return decrypt(text, DEFAULT_KEY);
	}

	public static String decrypt(String text, String key) {
		return new String(run(javax.crypto.Cipher.DECRYPT_MODE, Hex.decode(text), key), D.UTF_8);
	}

	private static byte[] run(int mode, byte[] data, String key) {
		try {
			javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/ECB/PKCS5Padding");
			c.init(mode, new SecretKeySpec(Hash.md5(key.getBytes(D.UTF_8)), "AES"));
			return c.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new IscBizException("加密或解密失败：" + e.getMessage(), e);
		}
	}
}
