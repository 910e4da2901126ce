// Stand-in for the host platform's API (kd.bos): an attachment field: a multi-reference to bos_attachment.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {
	public AttachmentProp(String name, String table, DynamicObjectType itemType) {
		super(name, table, "bos_attachment", itemType);
	}
}
