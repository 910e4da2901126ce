/*
 * Shared RSA and SM4 routines behind the script encryption functions. Each call decodes the key,
 * processes the input block by block, and converts between Base64 cipher text and UTF-8 text.
 * Failures are raised as IscBizException.
 */
package kd.isc.iscb.platform.core.fn.ext;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;

import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.params.KeyParameter;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 脚本加解密函数的实现: RSA (PKCS#1填充, 密钥为Base64的X.509公钥或PKCS#8私钥, 可带PEM头尾) 与 SM4 (ECB, PKCS#7填充,
 * 密钥为16字节文本或32位十六进制). 密文均为Base64.
 */
final class Crypto {

	private Crypto() {
	}

	static String rsa(String text, String key, boolean encrypt) {
		try {
			Key k = rsaKey(key);
			// Modulus length in bytes, rounded up: a 2048-bit key gives (2048 + 7) / 8 = 256.
			int size = (((RSAKey) k).getModulus().bitLength() + 7) / 8;
			Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, k);
			byte[] in = encrypt ? text.getBytes(D.UTF_8) : Base64.getMimeDecoder().decode(text);
			// PKCS#1 v1.5 padding costs 11 bytes per block, so encryption feeds at most size - 11
			// bytes to each doFinal (245 for a 256-byte modulus), while decryption reads whole
			// size-byte blocks. The block outputs are joined, so long text becomes several RSA
			// blocks.
			int block = encrypt ? size - 11 : size;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int i = 0; i < in.length; i += block) {
				out.write(c.doFinal(in, i, Math.min(block, in.length - i)));
			}
			byte[] r = out.toByteArray();
			return encrypt ? Base64.getEncoder().encodeToString(r) : new String(r, D.UTF_8);
		} catch (Exception e) {
			throw new IscBizException("RSA" + (encrypt ? "加密" : "解密") + "失败：" + e.getMessage(), e);
		}
	}

	private static Key rsaKey(String key) throws GeneralSecurityException {
		// PEM header and footer lines and all whitespace are removed first, so both PEM text and
		// bare Base64 are accepted.
		byte[] bytes = Base64.getMimeDecoder().decode(key.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", ""));
		KeyFactory f = KeyFactory.getInstance("RSA");
		// X.509 public is tried first. If those bytes are rejected they are parsed as a PKCS#8
		// private key, and that failure goes up to rsa.
		try {
			return f.generatePublic(new X509EncodedKeySpec(bytes));
		} catch (GeneralSecurityException e) {
			return f.generatePrivate(new PKCS8EncodedKeySpec(bytes));
		}
	}

	static String sm4(String text, String key, boolean encrypt) {
		// A 32-character hex key becomes 16 raw bytes. Any other key is used as its UTF-8 bytes,
		// so 16 ASCII characters also pass.
		byte[] k = key.length() == 32 && key.matches("[0-9a-fA-F]+") ? Hex.decode(key) : key.getBytes(D.UTF_8);
		if (k.length != 16) {
			throw new IscBizException("SM4密钥必须是16字节（或32位十六进制），当前为" + k.length + "字节。");
		}
		SM4Engine engine = new SM4Engine();
		engine.init(encrypt, new KeyParameter(k));
		byte[] in;
		if (encrypt) {
			byte[] data = text.getBytes(D.UTF_8);
			// PKCS#7 always adds 1 to 16 bytes, each holding the pad count: 20 bytes get pad 12
			// for 32 in total, 16 bytes get a whole extra block of 16s, and empty text gives one
			// block.
			int pad = 16 - data.length % 16;
			in = Arrays.copyOf(data, data.length + pad);
			Arrays.fill(in, data.length, in.length, (byte) pad);
		} else {
			in = Base64.getMimeDecoder().decode(text);
			if (in.length == 0 || in.length % 16 != 0) {
				throw new IscBizException("SM4密文长度不正确。");
			}
		}
		byte[] out = new byte[in.length];
		for (int i = 0; i < in.length; i += 16) {
			engine.processBlock(in, i, out, i);
		}
		if (encrypt) {
			return Base64.getEncoder().encodeToString(out);
		}
		// The last byte gives the pad length, which is cut off before UTF-8 decoding; e.g. 32
		// bytes ending in 12 yield 20 bytes of text.
		int pad = out[out.length - 1] & 0xff;
		if (pad < 1 || pad > 16) {
			throw new IscBizException("SM4解密失败：密钥或密文不正确。");
		}
		return new String(out, 0, out.length - pad, D.UTF_8);
	}
}
