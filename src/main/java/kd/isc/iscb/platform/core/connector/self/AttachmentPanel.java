/*
 * Binds attachments to one attachment panel of a bill. Each requested ID is made to exist as a
 * bos_attachment row tied to this bill, entity and panel key, and panel attachments not requested
 * are deleted. bind loads the panel's current list keyed by srcAttachId and handles each ID
 * according to where it is found. It strikes kept IDs from that map and passes the rest to
 * AttachmentUtil.deletePanelAttachments. updateAttachment handles IDs already in bos_attachment
 * but tied elsewhere by copying them under a derived ID.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;

public class AttachmentPanel implements Attachment {

	private static final String ENTITY_BOS_ATTACHMENT = "bos_attachment";

	private String entity;
	private String key;

	/**
	 * key names the panel. A null key is rejected at construction because every row this class
	 * saves records it.
	 */
	public AttachmentPanel(String entity, String key) {
		if (key == null) {
			throw new IllegalArgumentException("未配置附件的标识key，无法确定附件将关联到单据!");
		}
		this.entity = entity;
		this.key = key;
	}

	@Override
	public String getName() {
		return PANEL;
	}

	@Override
	public void bind(DynamicObject bill, List<Object> attachIdList) {
		String billId = D.s(bill.getPkValue());
		// 原有附件
		List<Map<String, Object>> original = AttachmentUtil.getAttachmentPanelList(entity, billId, this.key);
		// Collectors.toMap throws if two original entries share a srcAttachId or if a number value
		// is null, so such panel data fails the bind.
		Map<String, Object> collection = original.stream().collect(Collectors.toMap(k -> D.s(k.get("srcAttachId")), v -> v.get("number")));
		for (Object id : attachIdList) {
			long pkId = D.l(id);
			// An ID that converts to 0 is treated as missing and rejected before any lookup.
			if (pkId == 0) {
				throw new IllegalArgumentException("附件ID为空，无法给附件面板" + this.key + "赋值!");
			}
			// 已存在于附件面板
			if (QueryServiceHelper.exists("bos_attachment", pkId)) {
				updateAttachment(pkId, billId, collection);
			} else if (QueryServiceHelper.exists("isc_attachment_temp", pkId)) {
				// 存在于自定义临时表
				DynamicObject temp = BusinessDataServiceHelper.loadSingle(pkId, "isc_attachment_temp");
				// The copy reuses the requested ID as its bos_attachment key, so later binds find
				// it in bos_attachment directly.
				saveAttachmentDetail(billId, pkId, temp.getString("name"), temp.getString("type"), temp.getInt("bytes"), temp.getString("url"), temp.getString("desc"));
			} else if (QueryServiceHelper.exists("bd_attachment", pkId)) {
				// 存在于基础资料-附件
				DynamicObject bd = BusinessDataServiceHelper.loadSingle(pkId, "bd_attachment");
				saveAttachmentDetail(billId, pkId, bd.getString("name"), bd.getString("type"), bd.getInt("size"), bd.getString("url"), bd.getString("description"));
			} else {
				throw new IllegalArgumentException("未识别的附件ID:" + pkId);
			}
			// 保留的附件不删除
			collection.remove(D.s(pkId));
		}
		// 剩余数据需要从本附件拿掉
		AttachmentUtil.deletePanelAttachments(entity, billId, collection);
	}

	/**
	 * Writes a bos_attachment row for this bill, entity and panel. The file name also serves as
	 * the alias name, and creator and modifier are the current user. fnumber follows the
	 * rc-upload-<millis>-<0..99> pattern.
	 */
	private void saveAttachmentDetail(String billId, long attachId, String fileName, String fileType, long size, String url, String desc) {
		DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
		attachment.set("id", attachId);
		attachment.set("finterid", billId);
		attachment.set("fbilltype", this.entity);
		attachment.set("fattachmentpanel", this.key);
		attachment.set("fattachmentname", fileName);
		attachment.set("faliasfilename", fileName);
		attachment.set("fextname", fileType);
		attachment.set("fattachmentsize", size);
		attachment.set("ffileid", url);
		attachment.set("fnumber", "rc-upload-" + System.currentTimeMillis() + "-" + random.nextInt(100));
		attachment.set("fcreatemen", RequestContext.get().getUserId());
		attachment.set("fcreatetime", D.t(new Date()));
		attachment.set("fmodifymen", RequestContext.get().getUserId());
		attachment.set("fmodifytime", D.t(new Date()));
		attachment.set("fdescription", desc);
		SaveServiceHelper.save(new DynamicObject[] { attachment });
	}

	private void updateAttachment(long attachId, Object billId, Map<String, Object> collection) {
		DynamicObject attachment = BusinessDataServiceHelper.loadSingle(attachId, "bos_attachment");
		// 依然存在于之前的附件面板上不需要处理
		if (!(D.s(billId).equals(D.s(attachment.get("finterid"))) && this.entity.equals(attachment.getString("fbilltype")) && this.key.equals(attachment.getString("fattachmentpanel")))) {
			// 由附件、单据、实体和面板标识生成新附件ID
			String s = attachId + "," + billId + "," + this.entity + "," + this.key;

			// The derived ID is deterministic: for example "101,202,bill,panelkey" always hashes
			// to the same value. A repeated bind therefore finds the earlier copy through exists
			// and does not save it again.
			long id = Math.abs(Hash.mur64(s.getBytes(D.UTF_8)));
			if (!QueryServiceHelper.exists(ENTITY_BOS_ATTACHMENT, id)) {
				String fileName = D.s(attachment.get("fattachmentname"));
				String fileType = D.s(attachment.get("fextname"));
				long size = D.l(attachment.get("fattachmentsize"));
				String url = D.s(attachment.get("ffileid"));
				String desc = D.s(attachment.get("fdescription"));
				saveAttachmentDetail(D.s(billId), id, fileName, fileType , size, url, desc);
			}
			// The copy's ID is struck as well, so an earlier copy of this attachment already on
			// the panel survives the deletion step.
			collection.remove(D.s(id));
		}
	}
}
