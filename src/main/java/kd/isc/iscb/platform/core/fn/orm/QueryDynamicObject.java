/*
 * The query script function loads records of an entity through BusinessDataServiceHelper.load. It
 * builds one equality filter from each entry of a condition map and applies an optional field
 * selector.
 */
package kd.isc.iscb.platform.core.fn.orm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

class QueryDynamicObject implements NativeFunction {

	@Override
	public String name() {
		return "query";
	}

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		String entity = (String) args[0];
		Map<String, Object> map = (Map<String, Object>) args[1];
		// Without a third argument the selector is the empty string.
		String selector = args.length > 2 ? D.s(args[2]) : "";
		List<QFilter> filters = new ArrayList<QFilter>(map.size());
		// For example, {number: "A01", status: "C"} yields the filters number = "A01" and status =
		// "C"; an empty map passes an empty filter array.
		for (Map.Entry<String, Object> e : map.entrySet()) {
			filters.add(new QFilter(e.getKey(), "=", e.getValue()));
		}
		return BusinessDataServiceHelper.load(entity, selector, filters.toArray(new QFilter[filters.size()]));
	}

}
