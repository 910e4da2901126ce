/*
 * Writes records as JSON lines to temporary files, starting each file with the tag map from
 * FileTag so a reader can check the source system. After each record, checkAndSwap compares the
 * file length with the binding's maximum size; at the limit it closes and commits the file and
 * prepare starts a new one with its own tag line. commit hands over the last file, while close
 * closes the stream and deletes the current temporary file.
 */
package kd.isc.iscb.platform.core.dc.f.t.json;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.self.AttachmentUtil;
import kd.isc.iscb.platform.core.dc.f.DataFileWriter;
import kd.isc.iscb.platform.core.dc.f.FileBinding;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.tag.FileTag;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class JsonFileWriter extends DataFileWriter {

	private BufferedOutputStream out;
	private File tempFile;
	private FileTag fileTag;

	public JsonFileWriter(FileBinding binding, FileTag fileTag) throws Exception {
		super(binding);
		this.fileTag = fileTag;
		prepare();
	}

	@Override
	public void write(Map<String, Object> data) {
		try {
			// ISO 8601 dates and explicit nulls keep every field present in each line; CRLF ends
			// each record.
			out.write(JSON.toJSONString(data, SerializerFeature.UseISO8601DateFormat,
					SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
			out.write('\r');
			out.write('\n');
			// The action marker is set only after serialization, so it reaches the caller's map
			// but not the file.
			data.put("$action", SaveDataType.UNKNOWN);
			checkAndSwap();
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_WRITER_FAILRUE.wrap(e);
		}
	}

	@Override
	public void commit() {
		try {
			// Closing first flushes the buffered stream, so the committed file holds every written
			// line.
			DbUtil.close(out);
			super.commit(tempFile);
		} catch (Exception e) {
			throw D.e(e);
		}
	}

	@Override
	public boolean rollback(Throwable cause) {
		return false;
	}

	public void close() {
		DbUtil.close(out);
		FileUtil.delete(tempFile);
	}

	/**
	 * The size check follows each record, so a file reaches or slightly passes maxFileSize before
	 * it is split; the last record stays in the committed file.
	 */
	private void checkAndSwap() throws Exception {
		if (tempFile.length() >= getBinding().maxFileSize()) {
			DbUtil.close(out);
			super.commit(tempFile);
			FileUtil.delete(tempFile);
			prepare();
		}
	}

	/**
	 * Called once at construction and again after each swap, so every output file begins with the
	 * tag line.
	 */
	private void prepare() throws Exception {
		tempFile = createFile();
		out = new BufferedOutputStream(new FileOutputStream(tempFile));
		// 写入标识
		addTag();
	}

	private void addTag() {
		try {
			out.write(JSON.toJSONString(fileTag.getTagMap()).getBytes(D.UTF_8));
			out.write('\r');
			out.write('\n');
		} catch (IOException e) {
			throw DataFileError.DATA_FILE_TAG_APPEND_ERR.wrap(e);
		}
	}

	protected File createFile() {
		return AttachmentUtil.createTempFile("json");
	}
}
