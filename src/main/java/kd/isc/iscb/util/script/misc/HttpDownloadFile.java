package kd.isc.iscb.util.script.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class HttpDownloadFile {
	private HttpDownloadFile() {
	}

	/** Copies the stream; fails when more than maxBytes (if positive) would be copied. */
	public static void copyStream(InputStream in, OutputStream out, long maxBytes) throws IOException {
		byte[] buf = new byte[8192];
		long total = 0;
		for (int n; (n = in.read(buf)) > 0;) {
			total += n;
			if (maxBytes > 0 && total > maxBytes) {
				throw new IOException("the file is larger than " + maxBytes + " bytes");
			}
			out.write(buf, 0, n);
		}
	}
}
