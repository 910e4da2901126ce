/*
 * Implements the script function readCSV, which parses CSV bytes into rows through CsvFileReader
 * and DataFileUtils.read. The first argument must be a byte[]. The optional second and third
 * arguments set the delimiter (default ",") and the quoting flag (default false).
 */
package kd.isc.iscb.platform.core.dc.f.script.a;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.script.ScriptContext;

import kd.isc.iscb.platform.core.dc.f.DataFileUtils;
import kd.isc.iscb.platform.core.dc.f.FileDirectReader;
import kd.isc.iscb.platform.core.dc.f.t.csv.CsvFileReader;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ReadCSVFnc implements NativeFunction {
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// An empty argument list or a non-byte[] first argument fails before any parsing.
		if ((args.length < 1) || (!(args[0] instanceof byte[]))) {
			throw new IllegalArgumentException("readCSV函数第一个参数请传入字节数组。");
		}
		byte[] bs = (byte[]) args[0];
		String delimiter = ",";
		boolean hasQuot = false;

		if (args.length > 1) {
			delimiter = D.s(args[1]);
		}
		if (args.length > 2) {
			hasQuot = D.x(args[2]);
		}
		try (InputStream in = new ByteArrayInputStream(bs)) {
			FileDirectReader reader = new CsvFileReader(in, delimiter, hasQuot);
			return DataFileUtils.read(reader);
		} catch (Exception e) {
			// Any failure from reading or closing is wrapped in an IscBizException.
			throw new IscBizException(e);
		}
	}

	@Override
	public String name() {
		return "readCSV";
	}

}
