/*
 * Streams one remote attachment's bytes by downloading it in base64 chunks on demand. The
 * constructor fetches the first chunk at start index 0. Each read serves bytes from the decoded
 * chunk. When the chunk runs out it is dropped, and the next chunk is requested at the StartIndex
 * the previous reply returned. This repeats until a reply is flagged IsLast.
 */
package kd.isc.iscb.platform.core.connector.k3cloud.attachment;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudProxyContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.AbstractInputStream;

public class K3CloudAttachmentInputStream extends AbstractInputStream {
	private K3CloudProxyContext ctx;
	private String attachmentId;
	private byte[] data;
	private boolean last;
	private int startIndex;
	private int pos;
	private int length;
	private Map<String, Object> result;

	public K3CloudAttachmentInputStream() {

	}

	public K3CloudAttachmentInputStream(K3CloudProxyContext ctx, Map<String, Object> fileInfo) {
		this.ctx = ctx;
		this.attachmentId = D.s(fileInfo.get("srcAttachId"));
		this.startIndex = 0;
		loadAttachmentChunk();
	}

	@Override
	public void markError() {
	}

	@Override
	public int read() throws IOException {
		return readByte();
	}

	/**
	 * Returns -1 only after the current chunk is used up and the last reply carried IsLast. Until
	 * then it keeps requesting further chunks.
	 */
	private int readByte() throws IOException {
		if (data != null)
			return innerReadByte();

		if (last)
			return -1;

		// load more
		loadAttachmentChunk();
		return readByte();
	}

	public int innerReadByte() throws IOException {
		if (pos < length)
			return (int) data[pos++] & 0xFF;
		data = null;
		return readByte();
	}

	private void loadAttachmentChunk() {
		result = K3CloudAttachmentUtil.retrieveAttachment(ctx, attachmentId, startIndex);
		initParams();
	}

	public void initParams() {
		last = D.x(result.get("IsLast"));

		// The reply's StartIndex becomes the offset of the next download request.
		startIndex = D.i(result.get("StartIndex"));

		String dataStr = D.s(result.get("FilePart"));
		if (dataStr != null) {
			data = Base64.getDecoder().decode(dataStr);
			length = data.length;
		}
		pos = 0;
	}
}
