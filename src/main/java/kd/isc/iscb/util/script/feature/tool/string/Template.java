/*
 * Expands #{...} placeholders in a text. parse() splits the text once into literal strings and
 * compiled expressions and caches that list by text. call() evaluates each expression against the
 * script context and joins the pieces. end() finds where a placeholder closes, so braces and
 * quoted strings inside an expression do not end it early.
 */
package kd.isc.iscb.util.script.feature.tool.string;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.LifeScriptContext;
import kd.isc.iscb.util.script.ScriptContextWrapper;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Ops;
import kd.isc.iscb.util.script.parser.Program;

/** $$(template): replaces each #{expr} of the template by its value in the current scope (null gives ""). */
public class Template implements NativeFunction {
	private static final Map<String, List<Object>> CACHE = new ConcurrentHashMap<String, List<Object>>();

	public String name() {
		return "$$";
	}

	public Object call(ScriptContext ctx, Object[] args) {
		Object t = args.length > 0 ? args[0] : null;
		if (t == null) {
			return null;
		}
		LifeScriptContext c = ctx instanceof LifeScriptContext ? (LifeScriptContext) ctx
				: new LifeScriptContext(new ScriptContextWrapper(ctx, false));
		StringBuilder s = new StringBuilder();
		for (Object part : parse(Ops.str(t))) {
			if (part instanceof Program) {
				// evalInScope is used only when the context carries a program; otherwise the
				// expression is executed directly against the context.
				Object v = c.getProgram() == null ? ((Program) part).exec(c) : ((Program) part).evalInScope(c);
				s.append(v == null ? "" : Ops.str(v));
			} else {
				s.append((String) part);
			}
		}
		return s.toString();
	}

	/** Literal strings and compiled expressions, in order. */
	static List<Object> parse(String t) {
		List<Object> parts = CACHE.get(t);
		if (parts != null) {
			return parts;
		}
		parts = new ArrayList<Object>();
		int i = 0;
		while (true) {
			int b = t.indexOf("#{", i);
			int e = b < 0 ? -1 : end(t, b + 2);
			// An unclosed placeholder stays literal with the rest of the text, e.g. "a#{b" gives
			// the single part "a#{b".
			if (e < 0) {
				parts.add(t.substring(i));
				break;
			}
			if (b > i) {
				parts.add(t.substring(i, b));
			}
			parts.add(Program.parseExpression(t.substring(b + 2, e), null));
			// Resumes just past the closing brace.
			i = e + 1;
		}
		// The cache is bounded by dropping every entry once it exceeds 2000, not by evicting
		// single entries.
		if (CACHE.size() > 2000) {
			CACHE.clear();
		}
		CACHE.put(t, parts);
		return parts;
	}

	/** Index of the '}' closing an expression starting at i, skipping nested braces and strings; -1 if none. */
	public static int end(String t, int i) {
		int depth = 0;
		char quote = 0;
		for (; i < t.length(); i++) {
			char c = t.charAt(i);
			if (quote != 0) {
				if (c == '\\') {
					// Skips the escaped character, so \" does not end the string.
					i++;
				} else if (c == quote) {
					quote = 0;
				}
			} else if (c == '"' || c == '\'') {
				quote = c;
			} else if (c == '{') {
				depth++;
			} else if (c == '}') {
				// depth is tested before the decrement. In "x{1}}" the first '}' takes depth from
				// 1 to 0, and the second returns its index.
				if (depth-- == 0) {
					return i;
				}
			}
		}
		return -1;
	}
}
