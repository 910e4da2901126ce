/*
 * Writes rows as delimited UTF-8 text into a temporary file, then passes that file to the commit
 * method inherited from DataFileWriter. The constructor creates and opens the file, and each write
 * or writeLine call appends one line. commit closes the stream before handing the file over. close
 * releases the stream and deletes the file.
 */
package kd.isc.iscb.platform.core.dc.f.t.csv;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.f.DataFileWriter;
import kd.isc.iscb.platform.core.dc.f.FileBinding;
import kd.isc.iscb.platform.core.dc.f.FileDirectWriter;
import kd.isc.iscb.platform.core.dc.f.err.DataFileError;
import kd.isc.iscb.util.dt.D;

/**
 * CSV写入（UTF-8）到临时文件，提交时交给文件绑定。
 */
public class CsvFileWriter extends DataFileWriter implements FileDirectWriter {

	private final String delimiter;
	private final boolean quoted;
	private File tempFile;
	private Writer out;

	public CsvFileWriter(FileBinding binding, String delimiter, boolean quoted) throws FileNotFoundException {
		super(binding);
		this.delimiter = delimiter == null || delimiter.isEmpty() ? "," : delimiter;
		this.quoted = quoted;
		open();
	}

	private void open() throws FileNotFoundException {
		try {
			tempFile = File.createTempFile("isc_csv_", ".csv");
		} catch (IOException e) {
			throw DataFileError.DATA_FILE_WRITER_ERR.wrap(e);
		}
		// The temp file is also marked for deletion at JVM exit, in case close is never reached.
		tempFile.deleteOnExit();
		out = new OutputStreamWriter(new FileOutputStream(tempFile), StandardCharsets.UTF_8);
	}

	@Override
	public void write(Map<String, Object> data) {
		// Columns follow the iteration order of the map's values, so the caller's map type decides
		// the column order.
		writeLine(new ArrayList<Object>(data.values()));
	}

	@Override
	public void writeLine(List<Object> line) {
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < line.size(); i++) {
				if (i > 0) {
					sb.append(delimiter);
				}
				// Null values are written as empty cells; everything else goes through D.s.
				String s = line.get(i) == null ? "" : D.s(line.get(i));
				// A cell is quoted when quoting is forced or when its text holds the delimiter, a
				// quote, CR or LF. Inner quotes are doubled, so a"b is written as "a""b".
				if (quoted || s.contains(delimiter) || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
					sb.append('"').append(s.replace("\"", "\"\"")).append('"');
				} else {
					sb.append(s);
				}
			}
			// Every row ends with CRLF, including the last one.
			out.write(sb.append("\r\n").toString());
		} catch (IOException e) {
			throw DataFileError.DATA_FILE_WRITER_FAILRUE.wrap(e);
		}
	}

	@Override
	public void commit() {
		try {
			// The stream is closed first so that all buffered text is flushed to the file before
			// the file is handed over.
			out.close();
			commit(tempFile);
		} catch (Exception e) {
			throw DataFileError.DATA_FILE_WRITER_FAILRUE.wrap(e);
		}
	}

	@Override
	public boolean rollback(Throwable error) {
		return false;
	}

	@Override
	public void close() {
		close(out);
		tempFile.delete();
	}
}
