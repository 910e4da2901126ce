// Stand-in for the host platform's API (kd.bos): a file to upload (name, path in the file service, content).
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
	final String name, path;
	final InputStream in;
	boolean createNew;

	public FileItem(String name, String path, InputStream in) {
		this.name = name;
		this.path = path;
		this.in = in;
	}

	/** When a file exists at the path, store this one under a new path instead of replacing it. */
	public void setCreateNewFileWhenExists(boolean createNew) {
		this.createNew = createNew;
	}
}
