// Stand-in for the host platform's API (kd.bos): the file-service paths of attachments and images.
package kd.bos.util;

public class FileNameUtils {
	public static String getAttachmentFileName(String tenant, String account, String app, String entity, long id, String name) {
		return path(tenant, account, app, entity, id, name);
	}

	public static String getImageFileName(String tenant, String account, String app, String entity, long id, String name) {
		return path(tenant, account, app, entity, id, name);
	}

	private static String path(String tenant, String account, String app, String entity, long id, String name) {
		return "/" + tenant + "/" + account + "/" + app + "/" + entity + "/" + id + "/" + name;
	}
}
