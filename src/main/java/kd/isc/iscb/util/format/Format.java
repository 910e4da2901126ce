package kd.isc.iscb.util.format;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.feature.tool.string.Template;

/**
 * A text template with #{expr} parts. parse compiles each expression with the script engine's simple
 * (expression) engine and the given compile context; translate evaluates them in a runtime context (a Map
 * or a script Context, e.g. a flow Execution or FlowRuntime) and joins the pieces (a null value gives "").
 */
public final class Format {

	/** Literal strings and compiled expressions, in order. */
	private final List<Object> parts;

	private Format(List<Object> parts) {
		this.parts = parts;
	}

	@SuppressWarnings("unchecked")
	public static Format parse(String template, Map<String, ?> ctx) {
		Map<String, Object> compileCtx = (Map<String, Object>) ctx;
		List<Object> parts = new ArrayList<Object>();
		String t = template == null ? "" : template;
		int i = 0;
		while (true) {
			int b = t.indexOf("#{", i);
			int e = b < 0 ? -1 : Template.end(t, b + 2);
			if (e < 0) {
				if (i < t.length()) {
					parts.add(t.substring(i));
				}
				break;
			}
			if (b > i) {
				parts.add(t.substring(i, b));
			}
			parts.add(Script.compileSimpleScript(t.substring(b + 2, e).trim(), compileCtx));
			i = e + 1;
		}
		return new Format(parts);
	}

	/** The text with each expression replaced by its value in ctx (a Map or a script Context). */
	@SuppressWarnings("unchecked")
	public String translate(Object ctx) {
		StringBuilder sb = new StringBuilder();
		for (Object p : parts) {
			if (p instanceof Script) {
				Script s = (Script) p;
				Object v;
				if (ctx == null) {
					v = s.eval();
				} else if (ctx instanceof Map) {
					v = s.eval((Map<String, Object>) ctx);
				} else {
					v = s.eval((Context) ctx);
				}
				if (v != null) {
					sb.append(v instanceof String ? (String) v : D.s(v));
				}
			} else {
				sb.append((String) p);
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Object p : parts) {
			sb.append(p instanceof Script ? "#{" + p + "}" : p);
		}
		return sb.toString();
	}
}
