// Stand-in for the host platform's API (kd.bos): files kept under one local folder; a file's URL is its path in that folder.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileService {
	private final File root;

	FileService(File root) {
		this.root = root;
	}

	public String upload(FileItem item) {
		String path = item.path.startsWith("/") ? item.path : "/" + item.path;
		if (item.createNew && exists(path)) {
			int dot = path.lastIndexOf('.');
			String stamp = "_" + System.nanoTime();
			path = dot > path.lastIndexOf('/') ? path.substring(0, dot) + stamp + path.substring(dot) : path + stamp;
		}
		File f = file(path);
		try {
			f.getParentFile().mkdirs();
			Files.copy(item.in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException("cannot store file " + path, e);
		}
		return path;
	}

	public boolean exists(String url) {
		return file(url).isFile();
	}

	public InputStream getInputStream(String url) {
		try {
			return new FileInputStream(file(url));
		} catch (IOException e) {
			throw new IllegalStateException("file not found: " + url, e);
		}
	}

	private File file(String url) {
		return new File(root, url);
	}
}
