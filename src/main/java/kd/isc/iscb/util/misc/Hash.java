/*
 * Turns bytes, strings and other objects into fixed hashes. md5 wraps the JDK digest, mur and
 * mur32(byte[]) use the 32-bit routine, and the other murmur methods share the 128-bit core, whose
 * two longs are laid out big-endian as 16 bytes and then shown as hex, a hex prefix, Base64 or
 * decimal digits.
 */
package kd.isc.iscb.util.misc;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.UUID;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.i.Hex;
import kd.isc.iscb.util.err.CommonError;

/**
 * Stable hashes: MD5 and MurmurHash3 (x64 128-bit and x86 32-bit, seed 0). An Object argument is hashed
 * as bytes: byte[] as it is, a UUID as its 16 bytes, an array or collection as its items joined by '\n',
 * anything else as the UTF-8 bytes of its text.
 */
public final class Hash {

	/**
	 * The modulus that keeps the last 32 decimal digits in mur2digital32.
	 */
	private static final BigInteger TEN_POW_32 = BigInteger.TEN.pow(32);

	private Hash() {
	}

	public static byte[] md5(byte[] bytes) {
		try {
			return MessageDigest.getInstance("MD5").digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			throw CommonError.NO_SUCH_HASH_ALGO.create(e, "MD5");
		}
	}

	/** Lower-case hex MD5 of the UTF-8 bytes of s. */
	public static String md5(String s) {
		return Hex.encode(md5(s.getBytes(D.UTF_8)));
	}

	/** The first 8 bytes of the MD5 of bytes, as a long. */
	public static long md5i64(byte[] bytes) {
		// ByteBuffer reads big-endian, so the first digest byte becomes the most significant byte
		// of the long.
		return ByteBuffer.wrap(md5(bytes)).getLong();
	}

	public static int mur(String s) {
		return murmur32(s.getBytes(D.UTF_8));
	}

	public static long mur64(byte[] bytes) {
		return murmur128(bytes)[0];
	}

	public static String mur16(Object o) {
		// Each byte gives two hex characters, so 16 characters are the first 8 bytes, that is, the
		// first long of the 128-bit result.
		return murHex(o).substring(0, 16);
	}

	public static String mur24(Object o) {
		return murHex(o).substring(0, 24);
	}

	public static int mur32(byte[] bytes) {
		return murmur32(bytes);
	}

	public static String mur32(Object o) {
		return murHex(o);
	}

	/** URL-safe Base64 (22 characters) of the 128-bit murmur hash. */
	public static String mur2base64(Object o) {
		return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(mur128Bytes(o));
	}

	/** 32 decimal digits from the 128-bit murmur hash of the number. */
	public static String mur2digital32(long n) {
		// Reads the 16 bytes as a non-negative number and keeps its last 32 digits; the loop then
		// pads on the left, so a remainder of 12345 gets 27 zeros in front.
		String s = new BigInteger(1, mur128Bytes(n)).mod(TEN_POW_32).toString();
		StringBuilder sb = new StringBuilder(32);
		for (int i = s.length(); i < 32; i++) {
			sb.append('0');
		}
		return sb.append(s).toString();
	}

	private static String murHex(Object o) {
		return Hex.encode(mur128Bytes(o));
	}

	private static byte[] mur128Bytes(Object o) {
		long[] h = murmur128(toBytes(o));
		return ByteBuffer.allocate(16).putLong(h[0]).putLong(h[1]).array();
	}

	private static byte[] toBytes(Object o) {
		if (o instanceof byte[]) {
			return (byte[]) o;
		}
		if (o instanceof UUID) {
			return StringUtil.toBytes((UUID) o);
		}
		if (o instanceof Object[] || o instanceof Collection) {
			return StringUtil.join(o, "\n").getBytes(D.UTF_8);
		}
		return String.valueOf(D.s(o)).getBytes(D.UTF_8);
	}

	private static int murmur32(byte[] data) {
		final int c1 = 0xcc9e2d51, c2 = 0x1b873593;
		int h = 0, n = data.length, i = 0;
		// Whole blocks of 4 bytes are read little-endian. The switch below folds in the last 1 to
		// 3 bytes, and each case falls through, so 3 leftover bytes also take the steps for 2 and
		// 1.
		for (; i + 4 <= n; i += 4) {
			int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
			k *= c1;
			k = Integer.rotateLeft(k, 15);
			k *= c2;
			h ^= k;
			h = Integer.rotateLeft(h, 13);
			h = h * 5 + 0xe6546b64;
		}
		int k = 0;
		switch (n & 3) {
		case 3:
			k ^= (data[i + 2] & 0xff) << 16;
		case 2:
			k ^= (data[i + 1] & 0xff) << 8;
		case 1:
			k ^= data[i] & 0xff;
			k *= c1;
			k = Integer.rotateLeft(k, 15);
			k *= c2;
			h ^= k;
		default:
		}
		// Mixing in the length keeps apart inputs that differ only by trailing zero bytes.
		h ^= n;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		h ^= h >>> 16;
		return h;
	}

	private static long[] murmur128(byte[] data) {
		final long c1 = 0x87c37b91114253d5L, c2 = 0x4cf5ad432745937fL;
		long h1 = 0, h2 = 0;
		int n = data.length, i = 0;
		ByteBuffer b = ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		for (; i + 16 <= n; i += 16) {
			long k1 = b.getLong(i), k2 = b.getLong(i + 8);
			k1 *= c1;
			k1 = Long.rotateLeft(k1, 31);
			k1 *= c2;
			h1 ^= k1;
			h1 = Long.rotateLeft(h1, 27);
			h1 += h2;
			h1 = h1 * 5 + 0x52dce729;
			k2 *= c2;
			k2 = Long.rotateLeft(k2, 33);
			k2 *= c1;
			h2 ^= k2;
			h2 = Long.rotateLeft(h2, 31);
			h2 += h1;
			h2 = h2 * 5 + 0x38495ab5;
		}
		long k1 = 0, k2 = 0;
		// The tail of 1 to 15 bytes is read from its last byte down, so the byte at the lowest
		// address ends least significant, as in the little-endian block reads; 11 leftover bytes
		// put tail bytes 8 to 10 in k2 and 0 to 7 in k1.
		for (int j = n - 1; j >= i + 8; j--) {
			k2 = (k2 << 8) | (data[j] & 0xffL);
		}
		for (int j = Math.min(n, i + 8) - 1; j >= i; j--) {
			k1 = (k1 << 8) | (data[j] & 0xffL);
		}
		if (n - i > 8) {
			k2 *= c2;
			k2 = Long.rotateLeft(k2, 33);
			k2 *= c1;
			h2 ^= k2;
		}
		if (n - i > 0) {
			k1 *= c1;
			k1 = Long.rotateLeft(k1, 31);
			k1 *= c2;
			h1 ^= k1;
		}
		h1 ^= n;
		h2 ^= n;
		// The halves are added into each other before and after the final mixing, so each output
		// long depends on both.
		h1 += h2;
		h2 += h1;
		h1 = fmix(h1);
		h2 = fmix(h2);
		h1 += h2;
		h2 += h1;
		return new long[] { h1, h2 };
	}

	private static long fmix(long k) {
		k ^= k >>> 33;
		k *= 0xff51afd7ed558ccdL;
		k ^= k >>> 33;
		k *= 0xc4ceb9fe1a85ec53L;
		k ^= k >>> 33;
		return k;
	}
}
