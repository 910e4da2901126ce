/*
 * Implements the script function readXLSX, which reads XLSX bytes. With exactly two arguments, the
 * second is converted to a sheet index and only that sheet is returned through DataFileUtils.read.
 * With any other count, every sheet is read from index 0 into an ordered map of sheet name to
 * rows.
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.FileDirectReader;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelFileReader;
import kd.isc.iscb.platform.core.dc.f.t.excel.ExcelType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ReadXLSXFnc implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		if ((args.length < 1) || (!(args[0] instanceof byte[]))) {
			throw new IllegalArgumentException("readXLSX函数第一个参数请传入字节数组。");
		}
		byte[] bs = (byte[]) args[0];
		try (InputStream in = new ByteArrayInputStream(bs)) {
			// Passing three or more arguments also takes the all-sheets path below.
			if (args.length == 2) {
				FileDirectReader reader = new ExcelFileReader(in, D.i(args[1]), ExcelType.XLSX);
				return DataFileUtils.read(reader);
			}
			ExcelFileReader reader = new ExcelFileReader(in, 0, ExcelType.XLSX);
			return multiSheetRead(reader);
		} catch (Exception e) {
			throw new IscBizException(e);
		}
	}

	private Map<String, List<List<Object>>> multiSheetRead(ExcelFileReader reader) {
		// A LinkedHashMap keeps the sheets in workbook order. A repeated sheet name would replace
		// the earlier sheet's rows.
		Map<String, List<List<Object>>> pages = new LinkedHashMap<>();
		long maxDataSize = DataFileUtils.getMaxDataSize();
		long readBytes = 0L;
		try {
			// The do-while reads the current sheet before asking for the next, so the first sheet
			// is always read.
			do {
				List<List<Object>> res = new LinkedList<>();
				for (List<Object> list = reader.readLine(); list != null; list = reader.readLine()) {
					res.add(list);
					// The running total carries across sheets, so the data size limit applies to
					// the whole workbook. calcSizeAndCheck is expected to throw once the total
					// passes the limit.
					readBytes = DataFileUtils.calcSizeAndCheck(readBytes, maxDataSize, list);
				}
				pages.put(reader.getCurrentSheetName(), res);
			} while (reader.nextSheet());
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return pages;
	}

	@Override
	public String name() {
		return "readXLSX";
	}
}
