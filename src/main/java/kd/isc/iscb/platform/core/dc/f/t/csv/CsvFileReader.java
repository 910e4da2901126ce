/*
 * Parses delimited UTF-8 text one record at a time. readLine pulls physical lines from a buffered
 * reader and walks each one character by character, tracking whether it is inside a quoted field.
 * A quoted field that runs past the end of a line pulls in the next physical line, so one record
 * can span several lines. The caller loops on readLine until it returns null, then calls close.
 */
package kd.isc.iscb.platform.core.dc.f.t.csv;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.dc.f.FileDirectReader;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;

/**
 * CSV读取（UTF-8），字段可用双引号包围，引号内可含分隔符、换行和成对的双引号。
 */
public class CsvFileReader implements FileDirectReader {

	private final BufferedReader reader;
	private final String delimiter;
	private final boolean quoted;

	public CsvFileReader(InputStream in, String delimiter, boolean quoted) {
		this.reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		// A null or empty delimiter falls back to a comma; the delimiter may be several characters
		// long, and matching advances past all of it.
		this.delimiter = delimiter == null || delimiter.isEmpty() ? "," : delimiter;
		this.quoted = quoted;
	}

	@Override
	public List<Object> readLine() {
		try {
			String line = reader.readLine();
			if (line == null) {
				return null;
			}
			// A leading byte order mark is dropped from the first physical line of each record.
			if (line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}
			List<Object> row = new ArrayList<Object>();
			StringBuilder cell = new StringBuilder();
			boolean inQuotes = false;
			int i = 0;
			while (true) {
				// At the end of a line inside quotes, the next line is appended after a newline.
				// At the end of input, or outside quotes, the last cell is added, so an empty line
				// yields one empty cell.
				if (i >= line.length()) {
					if (inQuotes) {
						String next = reader.readLine();
						if (next != null) {
							cell.append('\n');
							line = next;
							i = 0;
							continue;
						}
					}
					row.add(cell.toString());
					return row;
				}
				char c = line.charAt(i);
				if (inQuotes) {
					// Inside quotes, a doubled quote becomes one literal quote, so the field
					// "b""c" reads as b"c.
					if (c == '"' && i + 1 < line.length() && line.charAt(i + 1) == '"') {
						cell.append('"');
						i += 2;
						continue;
					}
					if (c == '"') {
						inQuotes = false;
					} else {
						cell.append(c);
					}
					i++;
				} else if (c == '"' && (quoted || cell.length() == 0)) {
					inQuotes = true;
					i++;
				} else if (line.startsWith(delimiter, i)) {
					row.add(cell.toString());
					cell.setLength(0);
					i += delimiter.length();
				} else {
					cell.append(c);
					i++;
				}
			}
		} catch (IOException e) {
			throw DataFileError.DATA_FILE_READER_FAILURE.wrap(e);
		}
	}

	@Override
	public void close() {
		try {
			reader.close();
		} catch (IOException e) {
			// 关闭失败时忽略
		}
	}
}
