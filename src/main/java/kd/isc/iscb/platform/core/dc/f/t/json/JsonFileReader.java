/*
 * Reads records as one JSON object per line from a sequence of files supplied by nextFileStream,
 * moving to the next file when the current one runs out. Each file's first line must be a tag
 * object holding the connection type code key; initReader consumes and checks it before any data
 * line is read. read returns null once no further file stream is available.
 */
package kd.isc.iscb.platform.core.dc.f.t.json;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.f.DataFileReader;
import kd.isc.iscb.platform.core.dc.f.FileIterator;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.platform.core.dc.f.err.DataFileJobFailException;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Json;

public class JsonFileReader extends DataFileReader {
	private BufferedReader reader;

	/**
	 * Opens the first file at once, so a missing tag line fails construction; with no files,
	 * reader stays null and read returns null.
	 */
	public JsonFileReader(FileIterator it) throws Exception {
		super(it);
		initReader();
	}

	@Override
	public void close() {
		DbUtil.close(reader);
	}

	@Override
	public int getTotalCount() {
		// No record count is computed for these files; callers always get -1.
		return -1;
	}

	@Override
	public Map<String, Object> read() {
		try {
			if (reader == null) {
				return null;
			}
			// At the end of one file, initReader opens the next, skips its tag line, and one line
			// is read from it.
			String line = reader.readLine();
			if (line == null && initReader()) {
				line = reader.readLine();
			}
			if (line == null) {
				return null;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> m = JSON.parseObject(line, Map.class);
			return m;
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
		}
	}

	/**
	 * Closes the previous reader first, so only one file stream is open at a time.
	 */
	private boolean initReader() throws Exception {
		close();
		InputStream in = nextFileStream();
		if (in == null) {
			return false;
		}
		reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		// 第一行为标识
		String tag = reader.readLine();
		// 校验首行是否为标识
		isTag(tag);
		return true;
	}

	/**
	 * Either returns true or throws; a tag without the connection type code key stops the job.
	 */
	private boolean isTag(String tagStr) throws Exception {
		@SuppressWarnings("unchecked")
		Map<String, String> tag = (Map<String, String>) Json.toObject(tagStr);
		if (tag.containsKey("连接类型编码")) {
			return true;
		} else {
			throw new DataFileJobFailException("不存在可供辨识的标识，请在文件开头添加模板中的标识。");
		}
	}
}
