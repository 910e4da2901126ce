/*
 * Resolves configured field values. Strings wrapped as #{...} go to the expression engine, and
 * strings wrapped in <%...%> run as a script with the source row and the filter parameters.
 * Anything else comes back unchanged. newBOSID and newIerpID derive IDs from values and apply
 * themselves element by element to Object arrays.
 */
package kd.isc.iscb.platform.core.dc.e.v;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.connector.s.IDUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Base64;
import kd.isc.iscb.util.misc.Hash;

/**
 * 表达式求值：#{...} 交给表达式引擎，&lt;%...%&gt; 作为脚本执行，其他值原样返回。
 */
public class ExprEvaluator {

	public static Object calc(Object value, DataCopyTransformer param, Map<String, Object> data, PropertyAssembler a) {
		if (!(value instanceof String)) {
			return value;
		}
		// Only the trimmed copy is tested; a string that matches neither form is returned
		// untrimmed.
		String s = ((String) value).trim();
		if (s.startsWith("#{") && s.endsWith("}")) {
			return ExprEngine.getExpression(s).eval(s, param, data, a);
		}
		if (s.startsWith("<%") && s.endsWith("%>")) {
			Map<String, Object> ctx = new HashMap<String, Object>();
			// The script sees the row as src and the filter parameters as params, or null for
			// params when there is no transformer.
			ctx.put("src", data);
			ctx.put("params", param == null ? null : param.getFilterParams());
			return FixScriptUtil.parseScript(s, param).eval(ctx);
		}
		return value;
	}

	public static Object newBOSID(Object value, byte[] bostype) {
		if (value == null) {
			return null;
		}
		if (value instanceof Object[]) {
			Object[] src = (Object[]) value;
			Object[] r = new Object[src.length];
			for (int i = 0; i < src.length; i++) {
				r[i] = newBOSID(src[i], bostype);
			}
			return r;
		}
		// The same value and bostype always give the same ID: the 16-byte MD5 of the value's UTF-8
		// text, followed by the bostype bytes, then Base64. With 4 bostype bytes that is 20 bytes,
		// encoded as 28 characters.
		byte[] hash = Hash.md5(D.s(value).getBytes(StandardCharsets.UTF_8));
		byte[] tmp = new byte[hash.length + bostype.length];
		System.arraycopy(hash, 0, tmp, 0, hash.length);
		System.arraycopy(bostype, 0, tmp, hash.length, bostype.length);
		return new String(Base64.encode(tmp), StandardCharsets.UTF_8);
	}

	public static Object newIerpID(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof Object[]) {
			Object[] src = (Object[]) value;
			Object[] r = new Object[src.length];
			for (int i = 0; i < src.length; i++) {
				r[i] = newIerpID(src[i]);
			}
			return r;
		}
		// The value is passed on in its string form.
		return IDUtil.newIerpID(D.s(value));
	}
}
