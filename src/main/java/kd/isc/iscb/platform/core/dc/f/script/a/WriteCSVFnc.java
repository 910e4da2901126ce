/*
 * Implements the script function writeCSV, which turns a collection of rows into CSV bytes.
 * Optional second and third arguments set the delimiter (default ",") and the quoting flag
 * (default false). CsvFileWriter writes through a GetBytesFromTempFile binding that shares the
 * files list. DataFileUtils.write then feeds it the rows, and the first byte array in the list is
 * returned.
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.FileDirectWriter;
import kd.isc.iscb.platform.core.dc.f.GetBytesFromTempFile;
import kd.isc.iscb.platform.core.dc.f.t.csv.CsvFileWriter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.script.core.NativeFunction;

public class WriteCSVFnc implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		List<byte[]> files = new ArrayList<>();
		GetBytesFromTempFile binding = new GetBytesFromTempFile(files);
		String delimiter = ",";
		boolean hasQuot = false;
		if (args.length > 1) {
			delimiter = D.s(args[1]);
		}
		if (args.length > 2) {
			hasQuot = D.x(args[2]);
		}

		try {
			FileDirectWriter writer = new CsvFileWriter(binding, delimiter, hasQuot);
			// The first argument must be a Collection; each element is read as one row.
			ListAsReader<List<Object>> reader = new ListAsReader((Collection) args[0]);
			DataFileUtils.write(writer, reader);
			// The files list is only filled through the binding given to the writer, so the result
			// is the first entry it received.
			return files.get(0);
		} catch (FileNotFoundException e) {
			throw new IscBizException(e);
		}
	}

	@Override
	public String name() {
		return "writeCSV";
	}
}
