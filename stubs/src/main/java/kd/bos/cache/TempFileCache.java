// Stand-in for the host platform's API (kd.bos): temporary files kept in the "tempfile" folder of the file-service directory, addressed by URL.
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class TempFileCache {
	private static final String MARK = "/tempfile/";

	/** Stores the stream as a temporary file and returns its download URL; files older than their timeout are removed on later saves. */
	public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
		File root = new File(FileServiceFactory.getRootDir(), "tempfile");
		purge(root);
		String id = UUID.randomUUID().toString().replace("-", "");
		File f = new File(new File(root, id), name);
		try {
			f.getParentFile().mkdirs();
			Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			new File(f.getParentFile(), ".expires").createNewFile();
			new File(f.getParentFile(), ".expires").setLastModified(System.currentTimeMillis() + timeoutSeconds * 1000L);
		} catch (IOException e) {
			throw new IllegalStateException("cannot save temporary file " + name, e);
		}
		return UrlService.getDomainContextUrl() + MARK + id + "/" + name;
	}

	public InputStream getInputStream(String url) {
		int i = url.indexOf(MARK);
		String rel = i < 0 ? url : url.substring(i + MARK.length());
		try {
			return new FileInputStream(new File(new File(FileServiceFactory.getRootDir(), "tempfile"), rel));
		} catch (IOException e) {
			throw new IllegalStateException("temporary file not found: " + url, e);
		}
	}

	private static void purge(File root) {
		File[] dirs = root.listFiles();
		if (dirs == null) {
			return;
		}
		for (File d : dirs) {
			File mark = new File(d, ".expires");
			if (mark.exists() && mark.lastModified() < System.currentTimeMillis()) {
				File[] fs = d.listFiles();
				for (File f : fs == null ? new File[0] : fs) {
					f.delete();
				}
				d.delete();
			}
		}
	}
}
