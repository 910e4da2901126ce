package kd.isc.iscb.util.connector.s;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.isc.iscb.util.dt.D;

/** Ids derived from text, stable across runs. */
public class IDUtil {

	/** a positive long id for the text (the same text gives the same id) */
	public static long newIerpID(String text) {
		return newMd5I64(text) & Long.MAX_VALUE;
	}

	/** the first 8 bytes of the MD5 of the value's text, as a long */
	public static long newMd5I64(Object value) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(String.valueOf(D.s(value)).getBytes(StandardCharsets.UTF_8));
			long n = 0;
			for (int i = 0; i < 8; i++)
				n = (n << 8) | (md5[i] & 0xff);
			return n;
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
