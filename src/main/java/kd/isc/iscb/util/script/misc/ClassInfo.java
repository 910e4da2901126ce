/*
 * Turns a jar URL string into an opened ZipFile by stripping the jar: prefix, the !/ entry path
 * and the file: scheme, then URL-decoding the rest as a file path.
 */
package kd.isc.iscb.util.script.misc;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.zip.ZipFile;

public final class ClassInfo {
	private ClassInfo() {
	}

	/** Opens the jar of a "jar:file:/x.jar!/path" (or "file:/x.jar") URL. */
	public static ZipFile getZipFile(String jarUrl) throws IOException {
		String s = jarUrl;
		if (s.startsWith("jar:")) {
			s = s.substring(4);
		}
		int i = s.indexOf("!/");
		if (i >= 0) {
			s = s.substring(0, i);
		}
		if (s.startsWith("file:")) {
			s = s.substring(5);
			while (s.startsWith("//")) {
				s = s.substring(1);
			}
		}
		return new ZipFile(URLDecoder.decode(s, "UTF-8"));
	}
}
