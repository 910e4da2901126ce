/*
 * Compiles script text into Script objects and caches them in a static map keyed by the scheme's
 * primary key and the text. parseScript strips the <% %> delimiters and resolves the scheme.
 * compile then uses custom-function compilation when the scheme has rows in function_entryentity,
 * and plain compilation otherwise.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.platform.core.util.CustomFunctionApplier;
import kd.isc.iscb.util.script.Script;

/**
 * 集成方案中的脚本编译（支持方案的自定义函数），按方案和脚本文本缓存。
 */
public class FixScriptUtil {

	private static final Map<String, Script> cache = new ConcurrentHashMap<String, Script>();

	public static Script parseScript(String expr, DataCopyTransformer param) {
		String text = expr.trim();
		if (text.startsWith("<%")) {
			text = text.substring(2);
		}
		if (text.endsWith("%>")) {
			text = text.substring(0, text.length() - 2);
		}
		return compile(text, schemaOf(param));
	}

	/**
	 * A transformer that cannot supply a scheme throws UnsupportedOperationException and is
	 * treated as having none.
	 */
	private static DynamicObject schemaOf(DataCopyTransformer param) {
		if (param == null) {
			return null;
		}
		try {
			return param.getSchema();
		} catch (UnsupportedOperationException e) {
			return null;
		}
	}

	public static Script compile(String text, DynamicObject schema) {
		// A newline separates the key prefix from the text. Without a scheme the prefix is empty,
		// so such scripts share one entry per text.
		String key = (schema == null ? "" : String.valueOf(schema.getPkValue())) + "\n" + text;
		Script s = cache.get(key);
		if (s == null) {
			if (schema != null && schema.getDataEntityType().getProperties().get("function_entryentity") != null
					&& !schema.getDynamicObjectCollection("function_entryentity").isEmpty()) {
				s = CustomFunctionApplier.compileWithCustomFunctions(text, schema, "function_entryentity");
			} else {
				s = Script.compile(text);
			}
			// Above 2000 entries the whole cache is dropped before the new entry is added, which
			// bounds its size.
			if (cache.size() > 2000) {
				cache.clear();
			}
			cache.put(key, s);
		}
		return s;
	}
}
