/*
 * Binds attachments to a bill's attachment field. Each requested ID is made to exist as a
 * bd_attachment record, copied from the temporary table or a panel attachment when needed. Field
 * attachments that were not requested are then removed. bind first snapshots the field's current
 * entries by base data ID, strikes each requested ID from that snapshot, and removes what remains
 * by uid.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class AttachmentField implements Attachment {

	private static final String ENTITY_BOS_ATTACHMENT = "bos_attachment";

	private String entity;
	private String field;

	public AttachmentField(String entity, String field) {
		this.entity = entity;
		this.field = field;
	}

	@Override
	public String getName() {
		return FIELD;
	}

	@Override
	public void bind(DynamicObject bill, List<Object> attachIdList) {
		// 原有附件
		DynamicObjectCollection original = bill.getDynamicObjectCollection(this.field);
		// Maps each existing base data ID to its uid; entries whose base data is missing are never
		// entered here, so they are never removed.
		Map<String, Object> collection = new HashMap<>(original.size());
		for (DynamicObject o : original) {
			DynamicObject bd = o.getDynamicObject("fbasedataid");
			if (bd != null) {
				collection.put(o.getString("fbasedataid_id"), bd.get("uid"));
			}
		}
		for (Object pk : attachIdList) {
			if (CommonUtil.isEmpty(pk)) {
				throw new IscBizException("目标单附件ID为null");
			}
			// Lookup order matters: an ID already in bd_attachment is linked as it is, without
			// copying, even if it also exists in the other tables.
			if (QueryServiceHelper.exists("bd_attachment", pk)) {
				// 引用的附件已经存在,直接关联
			} else if (QueryServiceHelper.exists("isc_attachment_temp", pk)) {
				// 存在于自定义临时表
				DynamicObject temp = BusinessDataServiceHelper.loadSingle(pk, "isc_attachment_temp");
				// The copy reuses the requested ID as its bd_attachment key, so the field
				// references it by the same ID the caller passed.
				saveAttachmentDetail(D.l(pk), temp.getString("name"), temp.getString("type"), temp.getInt("bytes"), temp.getString("url"), temp.getString("desc"));
			} else if (QueryServiceHelper.exists("bos_attachment", pk)) {
				// 存在于附件面板
				DynamicObject bos = BusinessDataServiceHelper.loadSingle(pk, "bos_attachment");
				saveAttachmentDetail(D.l(pk), bos.getString("fattachmentname"), bos.getString("fextname"), bos.getInt("fattachmentsize"), bos.getString("ffileid"), bos.getString("fdescription"));
			} else {
				throw new IllegalArgumentException("未识别的附件ID:" + pk);
			}
			// Requested IDs are struck from the snapshot so they survive removal; this matches
			// only when fbasedataid_id renders as the same string as D.s(pk).
			collection.remove(D.s(pk));
		}
		// 剩余数据需要从本附件拿掉
		Map<String, Object> remain = new HashMap<>(collection.size());
		// remain is reused for every leftover, holding just one uid at a time, so
		// removeAttachments runs once per attachment to drop.
		for (Object value : collection.values()) {
			remain.put("uid", D.s(value));
			AttachmentFieldServiceHelper.removeAttachments(entity,original.getDynamicObjectType().getAlias(), remain);
		}
	}

	/**
	 * Creates a bd_attachment row with status B and tempfile 1, a random UUID as number, and a uid
	 * built from the current millis plus a 0–99 suffix, e.g. rc-upload-<millis>-42.
	 */
	private void saveAttachmentDetail(long attachId, String fileName, String fileType, long size, String url, String desc) {
		DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
		attachment.set("id", attachId);
		attachment.set("name", fileName);
		attachment.set("status", "B");
		attachment.set("size", size);
		attachment.set("url", url);
		attachment.set("type", fileType);
		attachment.set("uid", "rc-upload-" + System.currentTimeMillis() + "-" + random.nextInt(100));
		attachment.set("creator", RequestContext.get().getUserId());
		attachment.set("createtime", D.t(new Date()));
		attachment.set("tempfile", "1");
		attachment.set("number", UUID.randomUUID().toString());
		attachment.set("description", desc);
		SaveServiceHelper.save(new DynamicObject[] { attachment });
	}
}
