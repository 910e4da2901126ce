package kd.isc.iscb.util.script.feature.control.loop;

import java.util.Collection;
import java.util.Map;

import kd.isc.iscb.util.misc.ErrorSerializer;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.core.Ops;

public final class Throw {
	private Throw() {
	}

	/** Text of a value for messages and debug output: strings as they are, data as JSON, errors as ErrorSerializer renders them. */
	public static String toMessage(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof CharSequence) {
			return value.toString();
		}
		if (value instanceof Throwable) {
			return ErrorSerializer.text((Throwable) value);
		}
		if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
			return Json.toString(value);
		}
		return Ops.str(value);
	}
}
