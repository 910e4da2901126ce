package kd.isc.iscb.util.misc;

import java.util.Map;

/**
 * JSON text for people: the indented form of Json.toString.
 */
public final class Json2 {

	private Json2() {
	}

	public static String toString(Map<String, Object> data) {
		return Json.toString(data, true);
	}
}
