/*
 * Uploads written bytes to the remote upload endpoint in blocks of at most 1 MiB, each sent as
 * base64. The first successful reply supplies a FileId, and every later block carries it so the
 * server continues the same file. close sends the remaining partial block flagged as last, unless
 * markError was called. If a FileId exists, close then records the file's name, type and declared
 * byte size in the temporary attachment table, keyed by the hash of that FileId.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.attachment;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class K3CloudAttachmentOutputStream extends AbstractOutputStream {
	public static final int MAX_SIZE = 1024 * 1024;
	private K3CloudProxyContext ctx;
	private byte[] buffer;
	private String fileName;
	private int byteSize;
	private int index;

	private String fileId;
	private String fileType;

	private int blockSize;
	private boolean error;

	public K3CloudAttachmentOutputStream() {

	}

	public K3CloudAttachmentOutputStream(K3CloudProxyContext ctx, Map<String, Object> fileInfo, int size) {
		if (size <= 0)
			throw new IllegalArgumentException("Buffer size <= 0");
		this.ctx = ctx;
		// The requested size is capped: 4096 stays 4096, while 5 MiB becomes 1,048,576.
		this.blockSize = Math.min(MAX_SIZE, size);
		this.buffer = new byte[blockSize];
		this.fileType = D.s(fileInfo.get("type"));
		// The upload name is built as name plus "." plus type, so "report" with type "pdf" gives
		// "report.pdf".
		this.fileName = D.s(fileInfo.get("name")) + "." + fileType;
		this.byteSize = D.i(fileInfo.get("bytes"));
	}

	@Override
	public String getAttachmentId() {
		return this.fileId;
	}

	@Override
	public void markError() {
		error = true;
	}

	@Override
	public void write(int b) {
		// flush queue
		if (index == blockSize)
			flushBuffer(false);

		buffer[index++] = (byte) b;
	}

	/**
	 * 将附件分块传给星空
	 * 
	 * @param last 是否是最后一块
	 */
	private void flushBuffer(boolean last) {
		uploadAttachment(last);
		// The next block starts with a fresh buffer at index 0.
		buffer = new byte[blockSize];
		index = 0;
	}

	private void uploadAttachment(boolean last) {
		String attachmentOutURL = ctx.getRemoteURL()
				+ "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UploadFile.common.kdsvc";

		Map<String, Object> params = getParams(last);

		Map<String, Object> response = (Map<String, Object>) NetUtil.httpInvoke(attachmentOutURL, params, "UTF-8",
				CookieCache.get(ctx.getConfig()));

		parseResult(params, response);
	}

	/**
	 * On success it stores FileId from Result. On failure it throws IscBizException with the
	 * request trimmed to 100 characters and the response status.
	 */
	public void parseResult(Map<String, Object> params, Map<String, Object> response) {
		Map<String, Object> result = (Map<String, Object>) response.get("Result");

		Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");

		boolean isSuccess = D.x(responseStatus.get("IsSuccess"));

		if (isSuccess) {
			this.fileId = D.s(result.get("FileId"));
			return;
		}
		throw new IscBizException(
				 "调用星空附件上传接口失败，入参是" + StringUtil.trim(D.s(params), 100) + "，返回结果是：" + responseStatus);

	}

	private Map<String, Object> getParams(boolean last) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		Map<String, Object> data = new HashMap<String, Object>(12);
		params.put("data", data);
		data.put("FileName", fileName);
		data.put("IsLast", last);
		// The first block carries no FileId. After that block succeeds, the returned id ties the
		// following blocks to the same file.
		if (this.fileId != null)
			data.put("FileId", fileId);

		data.put("SendByte", Base64.getEncoder().encodeToString(getBuffer(last)));
		return params;
	}

	/**
	 * Non-last blocks are always full, because a flush happens only at index == blockSize. Only
	 * the last block is trimmed to the written length, e.g. 300 bytes gives a 300-byte array.
	 */
	private byte[] getBuffer(boolean last) {
		if (last) {
			byte[] bs = new byte[index];
			System.arraycopy(buffer, 0, bs, 0, index);
			return bs;
		}
		return buffer;
	}

	@Override
	public void close() throws IOException {
		// is last data
		if (index > 0 && !error)
			flushBuffer(true);
		if (fileId == null)
			return;
		AttachmentUtil.saveTempAttachmentDetail(K3CloudAttachmentUtil.getAttachTempId(fileId), fileName, fileType, null,
				byteSize, null, null);
	}
}
