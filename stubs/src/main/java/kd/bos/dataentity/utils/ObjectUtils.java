// Stand-in for the host platform's API (kd.bos): emptiness of values, strings, collections, maps and arrays.
package kd.bos.dataentity.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class ObjectUtils {
	public static boolean isEmpty(Object o) {
		return o == null || o instanceof String && ((String) o).isEmpty() || o instanceof Collection && ((Collection<?>) o).isEmpty()
				|| o instanceof Map && ((Map<?, ?>) o).isEmpty() || o.getClass().isArray() && Array.getLength(o) == 0;
	}
}
