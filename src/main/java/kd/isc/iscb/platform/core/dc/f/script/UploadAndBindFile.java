/*
 * Implements the script function uploadAndBindFile, which takes five arguments: entity name, bill
 * primary key, field key, file name and file bytes. Params checks them, then call chooses a path
 * based on whether the field key is one of the entity's attachment panel keys. The panel path
 * uploads the bytes and saves one attachment record. That record carries the bill type, panel key
 * and primary key. The field path uploads the bytes, saves a bd_attachment record under a fresh
 * id, appends a row referencing it to the bill's collection property and saves the bill. Both
 * paths return true, or wrap any failure in an IscBizException naming the file and field.
 */
package kd.isc.iscb.platform.core.dc.f.script;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.script.ScriptContext;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

//上传文件并绑定到单据附件面板或附件字段
public class UploadAndBindFile implements NativeFunction {
	/**
	 * Used only to add a 0–99 suffix to the uid written in attachToField.
	 */
	SecureRandom random = new SecureRandom();

	@Override
	public String name() {
		return "uploadAndBindFile";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Params params = new Params(args);
		List<String> keys = AttachmentUtil.getAttachmentPanelKeys(params.entityName);
		// Any key that is not a panel key is treated as an attachment field, so setAttachmentRef
		// must find a collection property under that key.
		if (keys.contains(params.field)) {
			return uploadAndBindPanel(params);
		}
		return uploadAndBindField(params);
	}

	private boolean uploadAndBindPanel(Params params) {
		try {
			// The upload runs first because the returned url is stored on the attachment record.
			String url = uploadFileToServer(params);
			attachToPanel(params, url);
			return true;
		} catch (Exception e) {
			throw new IscBizException("上传文件(" + params.filename + ")并绑定附件面板(" + params.field + ")失败", e);
		}
	}

	private boolean uploadAndBindField(Params params) {
		try {
			String url = uploadFileToServer(params);
			// The upload and the bd_attachment save happen before the bill is saved. If the bill
			// save fails, the exception is wrapped but the file and record already exist.
			DynamicObject bill = BusinessDataServiceHelper.loadSingle(params.pk, params.entityName);
			// This one id serves two purposes: attachToField saves the record under it, and
			// setAttachmentRef reloads that record by it. So attachToField must run first.
			long attachId = IDService.get().genLongId();
			attachToField(attachId, url, params);
			setAttachmentRef(bill, attachId, params.field);
			// The bill is saved only after the reference row is appended to it.
			ConnectorUtil.save(bill);
			return true;
		} catch (Exception e) {
			throw new IscBizException("上传文件(" + params.filename + ")并绑定附件字段(" + params.field + ")失败", e);
		}
	}

	private String uploadFileToServer(Params params) {
		// The try-with-resources closes the in-memory stream, and an IOException from the upload
		// or close is wrapped with the function name.
		try (InputStream in = new ByteArrayInputStream(params.content)) {
			return DataFileUtils.uploadFileToServer(in, params.filename);
		} catch (IOException e) {
			throw new IscBizException(name() + " 将字节数据持久化到文件服务器失败。", e);
		}
	}

	private void setAttachmentRef(DynamicObject bill, long attachId, String property) {
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(property);
		// The row type of the multi-valued field holds a basedata property named "fbasedataid".
		// Its complex type is the entity type used to load the attachment saved just before.
		BasedataProp bdProp = (BasedataProp) rows.getDynamicObjectType().getProperties().get("fbasedataid");
		BasedataEntityType refType = (BasedataEntityType) bdProp.getComplexType();
		DynamicObject attach = BusinessDataServiceHelper.loadSingle(Long.valueOf(attachId), refType);
		// A new row is appended and existing rows are kept, so each call adds one more attachment
		// to the field.
		DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
		bdProp.setValue(row, attach);
		rows.add(row);
	}

	private void attachToPanel(Params params, String url) {
		long randId = IDService.get().genLongId();
		// The size passed here is the byte count of the content, and the type is the extension
		// taken by parseFileType.
		DynamicObject attachment = DataFileUtils.assignAttachmentValue(randId, params.filename,
				parseFileType(params.filename), params.content.length, url, "");
		// These three values tie the record to the bill: the entity name, the panel key and the
		// bill's primary key.
		attachment.set("fbilltype", params.entityName);
		attachment.set("fattachmentpanel", params.field);
		attachment.set("finterid", params.pk);
		attachment.set("fmodifymen", Long.valueOf(RequestContext.get().getCurrUserId()));
		attachment.set("fmodifytime", D.t(new Date()));

		SaveServiceHelper.save(new DynamicObject[] { attachment });
	}

	private void attachToField(Object attachId, String url, Params params) {
		DynamicObject attachment = BusinessDataServiceHelper.newDynamicObject("bd_attachment");
		attachment.set("id", attachId);
		attachment.set("name", params.filename);
		attachment.set("status", "B");
		attachment.set("size", Integer.valueOf(params.content.length));
		attachment.set("url", url);
		attachment.set("type", parseFileType(params.filename));
		// For example, this gives "rc-upload-1700000000000-42": the current milliseconds plus a
		// random number from 0 to 99.
		attachment.set("uid", "rc-upload-" + System.currentTimeMillis() + "-" + random.nextInt(100));
		attachment.set("creator", Long.valueOf(RequestContext.get().getCurrUserId()));
		attachment.set("createtime", D.t(new Date()));

		attachment.set("tempfile", "1");
		attachment.set("number", UUID.randomUUID().toString());
		attachment.set("description", "");

		SaveServiceHelper.save(new DynamicObject[] { attachment });
	}

	private String parseFileType(String fileName) {
		// Here 46 is the char code of '.', so the extension is whatever follows the last dot.
		// "a.b.xlsx" gives "xlsx", "README" gives "", and "a." gives "".
		int pos = fileName.lastIndexOf(46);
		if (pos < 0) {
			return "";
		}
		String type = fileName.substring(pos + 1);

		// Extensions longer than 30 characters are cut to their first 30.
		if ((StringUtils.isNotEmpty(type)) && (type.length() > 30)) {
			return type.substring(0, 30);
		}
		return type;
	}

	/**
	 * The constructor validates arguments in this order: count, that the bill exists, content
	 * non-empty and within the size limit, then file name non-null. The field key is not checked.
	 */
	static class Params {
		private final String entityName;
		private final Object pk;
		private final String field;
		private final String filename;
		private final byte[] content;

		Params(Object[] args) {
			if (args.length != 5) {
				throw new IscBizException("uploadAndBindFile要求的参数为5个，实际传入" + args.length + "个");
			}
			this.entityName = D.s(args[0]);
			this.pk = args[1];
			// This query runs before anything is uploaded, so a missing bill fails without
			// touching the file server.
			if (!QueryServiceHelper.exists(this.entityName, this.pk)) {
				throw new IscBizException("要绑定的单据id在系统中不存在，请检查数据 " + this.entityName + "(" + D.s(this.pk) + ")");
			}
			// A fifth argument that is not a byte[] throws ClassCastException here, not an
			// IscBizException.
			this.content = ((byte[]) args[4]);
			if ((this.content == null) || (this.content.length == 0)) {
				throw new IscBizException("附件内容为空，请检查函数的第5个参数值是否有误");
			}
			// The limit comes from DataFileUtils.getMaxFileSize. A file exactly at the limit is
			// accepted.
			if (this.content.length > DataFileUtils.getMaxFileSize()) {
				throw new IscBizException("文件大小超出限制，最大可上传文件大小为" + DataFileUtils.getMaxFileSize() + "字节，当前文件大小"
						+ this.content.length + "字节，可联系系统管理员修改JVM系统参数ISC_MAX_FILE_SIZE的值（单位：字节），以调整最大限制。");
			}
			this.field = D.s(args[2]);
			this.filename = D.s(args[3]);
			// Only null is rejected, so a field key or file name of any other value passes.
			if (this.filename == null) {
				throw new IscBizException("uploadAndBindFile函数调用文件名不能为空");
			}
		}
	}
}
