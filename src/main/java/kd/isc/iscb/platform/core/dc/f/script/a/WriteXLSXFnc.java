/*
 * Implements the script function writeXLSX, which turns row data into XLSX bytes. Writing goes
 * through a GetBytesFromTempFile binding, and the first byte array it collects is returned. A
 * Collection becomes one sheet with no name given. A Map becomes one sheet per entry in the map's
 * iteration order, each named by its key. Any other data type writes nothing.
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.FileDirectWriter;
import kd.isc.iscb.platform.core.dc.f.GetBytesFromTempFile;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileWriter;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.script.core.NativeFunction;

public class WriteXLSXFnc implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		List<byte[]> files = new ArrayList<>();
		GetBytesFromTempFile binding = new GetBytesFromTempFile(files);
		writeMultiPage(args[0], binding);
		return files.get(0);
	}

	private void writeMultiPage(Object data, GetBytesFromTempFile binding) {
		if ((data instanceof Collection)) {
			// The null sheet name leaves naming of the single sheet to ExcelFileWriter.
			FileDirectWriter writer = new ExcelFileWriter(binding, null, ExcelType.XLSX);
			ListAsReader<List<Object>> reader = new ListAsReader((Collection) data);
			DataFileUtils.write(writer, reader);
		} else if ((data instanceof Map)) {
			Map<String, Collection<List<Object>>> map = (Map) data;
			ExcelFileWriter writer = null;
			try {
				for (Map.Entry<String, Collection<List<Object>>> entry : map.entrySet()) {
					// The writer is created lazily: the first entry creates it with its sheet
					// name, and each later entry starts a new sheet on the same writer.
					if (writer == null) {
						writer = new ExcelFileWriter(binding, entry.getKey(), ExcelType.XLSX);
					} else {
						writer.nextSheet(entry.getKey());
					}
					ListAsReader<List<Object>> reader = new ListAsReader(entry.getValue());
					// The rows of each entry are read one by one until the reader returns null.
					for (List<Object> list = (List) reader.read(); list != null; list = (List) reader.read()) {
						writer.writeLine(list);
					}
				}
				// An empty map leaves the writer null, so nothing is committed.
				if (writer != null) {
					writer.commit();
				}
			} finally {
				// DbUtil.close runs whether or not writing succeeded, including when the writer is
				// still null.
				DbUtil.close(writer);
			}
		}
	}

	@Override
	public String name() {
		return "writeXLSX";
	}
}
