package kd.isc.iscb.util.script.feature.control.loop;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.Ops;

public final class Throw {
	private Throw() {
	}

	/** Text of a value for messages and debug output: strings as they are, data as JSON, errors with their stack. */
	public static String toMessage(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		if (value instanceof Throwable) {
			StringWriter w = new StringWriter();
			((Throwable) value).printStackTrace(new PrintWriter(w));
			return w.toString();
		}
		if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
			return Json.toString(value);
		}
		return Ops.str(value);
	}
}
