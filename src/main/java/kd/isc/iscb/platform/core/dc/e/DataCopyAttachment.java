/*
 * Copies each attachment listed under "$file_list" of a source row to the target system, provided
 * the target connection's factory supports attachments. For every map entry, a fingerprint of
 * source id, URL and size lets the target factory decide whether the copy can be skipped.
 * Otherwise the source reader is buffered in memory or in a temp file and streamed into the target
 * writer, and the target attachment id and fingerprint are written back into the same map.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.misc.Hash;

/**
 * 数据集成时复制源单的附件到目标系统，目标附件的标识写回文件信息（tarAttachId）。
 */
public class DataCopyAttachment {

	/**
	 * Largest declared size, 4 MiB, that is buffered in memory.
	 */
	private static final int MEMORY_LIMIT = 4 * 1024 * 1024;

	@SuppressWarnings("unchecked")
	public static void handleAttachmentFile(DataCopyParam p, Map<String, Object> src) {
		Object list = src.get("$file_list");
		if (!(list instanceof Iterable)) {
			return;
		}
		ConnectionWrapper srcCn = p.getSourceConnection();
		ConnectionWrapper tarCn = p.getTargetConnection();
		if (!tarCn.getFactory().supportsAttachment(tarCn)) {
			return;
		}
		for (Object item : (Iterable<Object>) list) {
			if (item instanceof Map) {
				copy(srcCn, tarCn, (Map<String, Object>) item);
			}
		}
	}

	private static void copy(ConnectionWrapper srcCn, ConnectionWrapper tarCn, Map<String, Object> info) {
		// Fingerprint of id, URL and size joined by newlines, so a changed URL or size forces a
		// new copy.
		String md5 = Hash.md5(D.s(info.get("srcAttachId")) + "\n" + D.s(info.get("srcUrl")) + "\n" + D.s(info.get("bytes")));
		if (!tarCn.getFactory().isAttachmentChanged(tarCn, info, md5)) {
			return;
		}
		AbstractInputStream in = srcCn.getFactory().getAttachmentReader(srcCn, info);
		InputStream buffered = null;
		AbstractOutputStream out = null;
		boolean closed = false; // a writer's close() stores the file: it runs once
		try {
			int size = D.i(info.get("bytes"));
			// A size of 0 or above 4194304 bytes goes to a temp file of the attachment type; for
			// example, 1000 bytes are held in memory.
			buffered = size > 0 && size <= MEMORY_LIMIT ? new TempByteArrayInputStream(in, size)
					: new TempFileInputStream(in, D.s(info.get("type")));
			out = tarCn.getFactory().getAttachmentWriter(tarCn, info);
			byte[] buf = new byte[8192];
			for (int n = buffered.read(buf); n >= 0; n = buffered.read(buf)) {
				out.write(buf, 0, n);
			}
			// Set before close() so that a close() which throws is not repeated in finally.
			closed = true;
			out.close();
			info.put("tarAttachId", out.getAttachmentId());
			info.put("md5", md5);
		} catch (Throwable e) {
			if (out != null) {
				// Flags the writer as failed before finally closes it.
				out.markError();
			}
			throw D.e(e);
		} finally {
			if (!closed) {
				DbUtil.close(out);
			}
			DbUtil.close(buffered);
			DbUtil.close(in);
		}
	}
}
