package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;

/** MurmurHash3 (32 bit). */
public final class Murmur {
	private Murmur() {
	}

	/** Hash of the parts' text (joined by ','), as 8 hex digits. */
	public static String calc32(Object... parts) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				s.append(',');
			}
			s.append(parts[i]);
		}
		String h = Integer.toHexString(hash(s.toString().getBytes(StandardCharsets.UTF_8), 0));
		return "00000000".substring(h.length()) + h;
	}

	/** A 64-bit hash of the bytes (two 32-bit hashes with different seeds). */
	public static long calc(byte[] data) {
		return ((long) hash(data, 0) << 32) | (hash(data, 0x9747b28c) & 0xffffffffL);
	}

	public static int hash(byte[] data, int seed) {
		final int c1 = 0xcc9e2d51, c2 = 0x1b873593;
		int h = seed, len = data.length, i = 0;
		for (; i + 4 <= len; i += 4) {
			int k = (data[i] & 0xff) | (data[i + 1] & 0xff) << 8 | (data[i + 2] & 0xff) << 16 | (data[i + 3] & 0xff) << 24;
			k *= c1;
			k = Integer.rotateLeft(k, 15) * c2;
			h ^= k;
			h = Integer.rotateLeft(h, 13) * 5 + 0xe6546b64;
		}
		int k = 0;
		switch (len & 3) {
		case 3: k ^= (data[i + 2] & 0xff) << 16; // fall through
		case 2: k ^= (data[i + 1] & 0xff) << 8; // fall through
		case 1:
			k ^= data[i] & 0xff;
			k *= c1;
			h ^= Integer.rotateLeft(k, 15) * c2;
			break;
		default:
		}
		h ^= len;
		h ^= h >>> 16;
		h *= 0x85ebca6b;
		h ^= h >>> 13;
		h *= 0xc2b2ae35;
		return h ^ (h >>> 16);
	}
}
