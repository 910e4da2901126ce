// Stand-in for the host platform's API (kd.bos): removes an attachment of an attachment field, i.e. its bd_attachment row (by uid).
package kd.bos.servicehelper.attachment;

import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

public class AttachmentFieldServiceHelper {
	public static void removeAttachments(String entity, String bindingTable, Map<String, Object> attachment) {
		Object uid = attachment.containsKey("uid") ? attachment.get("uid") : attachment.get("srcUId");
		DeleteServiceHelper.delete("bd_attachment", new QFilter[] { new QFilter("uid", "=", String.valueOf(uid)) });
	}
}
