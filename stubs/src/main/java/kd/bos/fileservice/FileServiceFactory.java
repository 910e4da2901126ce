// Stand-in for the host platform's API (kd.bos): the file services, kept in the local folder of setting iscb.files.dir
// (default <user home>/iscb-files): attachments in attachments/, images in images/.
package kd.bos.fileservice;

import java.io.File;

import kd.bos.context.HostSettings;

public class FileServiceFactory {
	public static File getRootDir() {
		return new File(HostSettings.get("iscb.files.dir", System.getProperty("user.home") + File.separator + "iscb-files"));
	}

	public static FileService getAttachmentFileService() {
		return new FileService(new File(getRootDir(), "attachments"));
	}

	public static FileService getImageFileService() {
		return new FileService(new File(getRootDir(), "images"));
	}
}
