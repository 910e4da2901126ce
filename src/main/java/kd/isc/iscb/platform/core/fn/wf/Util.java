/*
 * Normalizes the document-id script argument of the workflow functions into a list of strings. The
 * caller may pass one value or a collection of values.
 */
package kd.isc.iscb.platform.core.fn.wf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.dt.D;

final class Util {

	static List<String> getIdList(Object uncertainedValue) {
		if (uncertainedValue == null) {
			throw new NullPointerException("第4个参数单据ID不可为空值。");
		}
		// A collection keeps its order and size; for example, two ids give a two-element list. Any
		// element whose D.s result is null rejects the whole argument.
		if (uncertainedValue instanceof Collection) {
			Collection<?> c = (Collection<?>) uncertainedValue;
			List<String> idList = new ArrayList<String>(c.size());
			for (Object v : c) {
				String id = D.s(v);
				if (id != null) {
					idList.add(id);
				} else {
					throw new NullPointerException("第4个参数单据ID列表中不可包含空值。");
				}
			}
			return idList;
		} else {
			String id = D.s(uncertainedValue);
			if (id != null) {
				// A single value becomes an immutable one-element list.
				return Collections.singletonList(id);
			} else {
				throw new NullPointerException("第4个参数单据ID不可为空值。");
			}
		}

	}
}
