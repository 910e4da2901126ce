/*
 * Writes zip archives either from a list of files, each stored under its bare name, or from a
 * whole folder tree with relative paths. Both entry points open one ZipOutputStream in
 * try-with-resources and call add, which streams one file's bytes into a new entry.
 */
package kd.isc.iscb.platform.core.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * 将文件压缩到 zipDir/zipBaseName.zip (不含目录层次), 返回压缩文件路径
	 */
	public static String compressFile(List<String> files, String zipDir, String zipBaseName) throws IOException {
		// Creates the target directory when missing; FileOutputStream then overwrites any existing
		// archive of that name.
		new File(zipDir).mkdirs();
		File zip = new File(zipDir, zipBaseName + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String f : files) {
				File file = new File(f);
				// Only the file name is kept, so two files with the same name from different
				// directories give a duplicate entry name, which ZipOutputStream rejects with an
				// exception.
				add(out, file, file.getName());
			}
		}
		return zip.getPath();
	}

	/**
	 * 将目录内容压缩为同名的 .zip 文件
	 */
	public static File compressFolder(File dir) throws IOException {
		// The archive sits next to the folder, e.g. /tmp/out becomes /tmp/out.zip, so it is not
		// inside the tree being walked.
		File zip = new File(dir.getPath() + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			addFolder(out, dir, "");
		}
		return zip;
	}

	private static void addFolder(ZipOutputStream out, File dir, String prefix) throws IOException {
		File[] children = dir.listFiles();
		// listFiles returns null when dir is not a readable directory, in which case nothing is
		// added.
		if (children == null) {
			return;
		}
		for (File f : children) {
			if (f.isDirectory()) {
				// Directories get their own entry ending in '/', so empty subfolders survive, and
				// children carry the growing prefix, e.g. "a/b/file.txt".
				out.putNextEntry(new ZipEntry(prefix + f.getName() + "/"));
				out.closeEntry();
				addFolder(out, f, prefix + f.getName() + "/");
			} else {
				add(out, f, prefix + f.getName());
			}
		}
	}

	private static void add(ZipOutputStream out, File file, String name) throws IOException {
		out.putNextEntry(new ZipEntry(name));
		Files.copy(file.toPath(), out);
		out.closeEntry();
	}
}
