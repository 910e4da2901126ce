package kd.isc.iscb.platform.core.connector.ftp.util;

import java.nio.charset.Charset;

/** A directory and how to read files in it: as bytes (FileType.BIN) or as text in a charset. */
public class PathInfo {
	private final String dirPath;
	private final FileType fileType;
	private final Charset charset;

	/**
	 * @param fileTypeOrCharset "BIN", or the name of the charset of a text file
	 */
	public PathInfo(String fileTypeOrCharset, String dirPath) {
		this.dirPath = getDirPath(dirPath);
		if (FileType.BIN.name().equalsIgnoreCase(fileTypeOrCharset)) {
			this.fileType = FileType.BIN;
			this.charset = null;
		} else {
			this.fileType = FileType.TEXT;
			this.charset = fileTypeOrCharset == null || fileTypeOrCharset.trim().isEmpty() ? Charset.forName("UTF-8") : Charset.forName(fileTypeOrCharset.trim());
		}
	}

	/** the directory with '/' as separator and at the end ("" stays the working directory) */
	public static String getDirPath(String dir) {
		if (dir == null || dir.trim().isEmpty()) {
			return "";
		}
		String s = dir.trim().replace('\\', '/');
		return s.endsWith("/") ? s : s + '/';
	}

	public String getDirPath() {
		return dirPath;
	}

	public FileType getFileType() {
		return fileType;
	}

	public Charset getCharset() {
		return charset;
	}
}
