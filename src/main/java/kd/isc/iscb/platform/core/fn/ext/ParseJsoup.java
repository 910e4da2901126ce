/*
 * Script function that hands HTML text to Jsoup and returns the parsed Document for scripts to
 * query.
 */
package kd.isc.iscb.platform.core.fn.ext;

import javax.script.ScriptContext;

import org.jsoup.Jsoup;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

/** ParseJsoup(html): 解析HTML文本, 返回 jsoup 的 Document */
public class ParseJsoup implements NativeFunction {
	@Override
	public String name() {
		return "ParseJsoup";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String html = D.s(args[0]);
		// A null argument is parsed as empty text, giving an empty document instead of an error.
		return Jsoup.parse(html == null ? "" : html);
	}
}
