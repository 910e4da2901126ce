package kd.isc.iscb.util.misc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.CommonError;
import kd.isc.iscb.util.except.IscBizException;

/**
 * File helpers.
 */
public final class FileUtil {

	private FileUtil() {
	}

	/** Rejects a path that could leave its folder ("..") or holds a NUL character. */
	public static void checkFilePath(String path) {
		if (path == null) {
			throw new IscBizException("文件路径不能为空。");
		}
		String p = path.replace('\\', '/');
		if (p.indexOf('\0') >= 0 || p.equals("..") || p.startsWith("../") || p.endsWith("/..") || p.contains("/../")) {
			throw new IscBizException("文件路径不合法：" + path);
		}
	}

	/** Reads the whole stream as UTF-8 text (the stream is not closed). */
	public static String read(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n = in.read(buf); n >= 0; n = in.read(buf)) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), D.UTF_8);
		} catch (IOException e) {
			throw CommonError.INPUT_READER_FAILURE.wrap(e);
		}
	}
}
