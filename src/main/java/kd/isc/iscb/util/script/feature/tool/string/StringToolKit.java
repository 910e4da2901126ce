package kd.isc.iscb.util.script.feature.tool.string;

import java.util.Collection;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.AbstractToolKit;
import kd.isc.iscb.util.script.core.NativeFunction;
import kd.isc.iscb.util.script.core.Ops;

/** String(x) converts to text; String.FormatJson, String.ParseJson and String.json2Xml convert data. */
public class StringToolKit extends AbstractToolKit implements NativeFunction {

	public StringToolKit() {
		register(new Fn("FormatJson"));
		register(new Fn("ParseJson"));
		register(new Fn("json2Xml"));
	}

	public Object call(ScriptContext ctx, Object[] args) {
		// No arguments gives an empty string; a null first argument gives null.
		return args.length == 0 ? "" : args[0] == null ? null : Ops.str(args[0]);
	}

	public boolean isFor(Object target) {
		return false;
	}

	private static final class Fn implements NativeFunction {
		private final String name;

		Fn(String name) {
			this.name = name;
		}

		public String name() {
			return name;
		}

		public Object call(ScriptContext ctx, Object[] args) {
			Object v = args.length == 0 ? null : args[0];
			switch (name) {
			case "FormatJson":
				// A truthy second argument gives tab-indented output.
				return args.length > 1 ? Json.toString(v, Ops.truthy(args[1])) : Json.toString(v);
			case "ParseJson":
				// null passes through unparsed.
				return v == null ? null : Script.parseJson(Ops.str(v));
			default:
				return json2Xml(v);
			}
		}
	}

	/**
	 * A Map of one entry that makes one element gives that element as root; a list of other than one element is
	 * wrapped in "root" as "item"s; other values are wrapped in a "root" element.
	 */
	@SuppressWarnings("rawtypes")
	public static String json2Xml(Object v) {
		StringBuilder s = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		// {"a": 1} becomes <a>1</a>. {"a": [1, 2]} has two roots and becomes
		// <root><a>1</a><a>2</a></root>.
		if (v instanceof Map && ((Map) v).size() == 1 && roots(((Map) v).values().iterator().next()) == 1) {
			Map.Entry e = (Map.Entry) ((Map) v).entrySet().iterator().next();
			element(s, String.valueOf(e.getKey()), e.getValue());
		} else if (v instanceof Collection && roots(v) != 1) {
			s.append("<root>");
			element(s, "item", v);
			s.append("</root>");
		} else {
			element(s, "root", v);
		}
		return s.toString();
	}

	/** How many sibling elements element() writes for v: one per list item, nested lists flattened. */
	@SuppressWarnings("rawtypes")
	private static int roots(Object v) {
		if (!(v instanceof Collection)) {
			return 1;
		}
		int n = 0;
		for (Object o : (Collection) v) {
			n += roots(o);
		}
		return n;
	}

	@SuppressWarnings("rawtypes")
	private static void element(StringBuilder s, String tag, Object v) {
		// A list gives sibling elements that all share the tag, with no wrapper; null items give
		// empty elements.
		if (v instanceof Collection) {
			for (Object o : (Collection) v) {
				element(s, tag, o);
			}
			return;
		}
		s.append('<').append(tag).append('>');
		if (v instanceof Map) {
			for (Object o : ((Map) v).entrySet()) {
				Map.Entry e = (Map.Entry) o;
				element(s, String.valueOf(e.getKey()), e.getValue());
			}
		} else if (v != null) {
			// Only &, <, > and " are escaped in text.
			String t = Ops.str(v);
			for (int i = 0; i < t.length(); i++) {
				char c = t.charAt(i);
				switch (c) {
				case '<': s.append("&lt;"); break;
				case '>': s.append("&gt;"); break;
				case '&': s.append("&amp;"); break;
				case '"': s.append("&quot;"); break;
				default: s.append(c);
				}
			}
		}
		s.append("</").append(tag).append('>');
	}
}
