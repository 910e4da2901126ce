/*
 * Expression that reads a source field as a string and applies regex replacements to it. The text
 * gives the field name, then quoted regex and replacement items separated by commas; the first and
 * last character of each item are stripped.
 */
package kd.isc.iscb.platform.core.dc.e.v.expressions;

import java.util.Map;

import kd.isc.iscb.platform.core.dc.e.v.Expression;
import kd.isc.iscb.platform.core.dc.e.v.PropertyAssembler;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.util.dt.D;

public class Replace implements Expression {


	@Override
	public Object eval(String expr, DataCopyTransformer param, Map<String, Object> data,
			PropertyAssembler assembler) {
		return replaceSubString(expr, data);
	}

	private Object replaceSubString(String expr, Map<String, Object> data) {
		int openIdx = expr.indexOf('(');
		int commaIdx = expr.indexOf(',');
		int closeIdx = expr.indexOf(')');

		String[] patterns = expr.substring(commaIdx + 1, closeIdx).trim().split(",");
		// An odd number of items would leave a regex without its replacement, so such an
		// expression is rejected.
		if (patterns.length % 2 == 1) {
			throw new IllegalArgumentException("表达式“" + expr + "”不符合要求。");
		}

		String field = expr.substring(openIdx + 1, commaIdx).trim();
		String value = D.s(data.get(field));

		if (value == null) {
			return null;
		}

		// Pairs apply in order to the running result: "a-b_c" with '-','' and then '_','.' becomes
		// "ab_c" and then "ab.c".
		for (int p = 0; p < patterns.length; p += 2) {
			String quotedRegex = patterns[p].trim();
			String quotedReplacement = patterns[p + 1].trim();
			String regexText = quotedRegex.substring(1, quotedRegex.length() - 1);

			String replaceText = quotedReplacement.substring(1, quotedReplacement.length() - 1);
			value = value.replaceAll(regexText, replaceText);
		}

		return value;
	}

}
