/*
 * Implements the bizQuery script function, which runs a query through the connection's factory and
 * returns the rows as a list. It checks for four or five arguments. It turns the comma-separated
 * select list into a sorted map of required properties, and turns each filter entry into a
 * bracketed equality condition chained with AND. Each entry of the optional order map becomes a
 * field plus an ASC or DESC mode. Queries that report more than 1000 rows are rejected before any
 * row is read.
 */
package kd.isc.iscb.platform.core.dc.e.v.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.script.ScriptContext;

import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 构造参数列表:
 * 1. connection wrapper;
 * 2. entity;
 * 3. select properties;
 * 4. filter map;
 * 5. order by map (optional);
 */
public class BizQueryFunction implements NativeFunction {

	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		// The argument count is checked first so that the fixed-index reads below cannot go out of
		// bounds.
		checkArgs(args);
		ConnectionWrapper cn = (ConnectionWrapper)args[0];
		String entityName = D.s(args[1]);
		Map<String, Object> requires = prepareRequires(D.s(args[2]));
		// The fourth argument must be a Map, and the next line rejects an empty one, so every
		// query carries at least one filter.
		Map<String, Object> filterMap = (Map<String, Object>)args[3];
		Assert.isTrue(filterMap.size() > 0, "bizQuery函数必须至少有一个过滤条件");
		List<Map<String, Object>> filters = prepareFilters(filterMap);
		// The fifth argument is optional; when it is absent, null is passed and the order list
		// stays empty.
		List<Map<String, String>> orders = prepareOrderBy(args.length > 4 ? args[4] : null);
		ObjectReader<Map<String, Object>> reader = cn.getFactory().query(cn, entityName, requires, filters, orders);
		List<Map<String, Object>> results = convertResultAsList(reader);
		return results;
	}

	//对排序规则进行处理，构造参数列表
	private static List<Map<String, String>> prepareOrderBy(Object arg) {
		List<Map<String, String>> orders = new ArrayList<>();
		// Any order argument that is not a Map, including null, is ignored and adds no sort
		// entries.
		if (arg instanceof Map) {
			Map<String, Object> orderMap = (Map<String, Object>)arg;
			for (Map.Entry<String,Object> entry:orderMap.entrySet()) {
				Map<String, String> param = new HashMap<>();
				param.put("sort_field", entry.getKey());
				String s = D.s(entry.getValue());
				s = getOrderMode(s);
				param.put("sort_mode", s);
				orders.add(param);
			}
		}
		return orders;
	}
	//规范排序方式：为空或ASC时取ASC，其他取DESC
	private static String getOrderMode(String s) {
		// Example: "asc" or null give ASC, while "desc" or any other text give DESC.
		if (s == null || s.equalsIgnoreCase("ASC")) {
			s = "ASC";
		} else {
			s = "DESC";
		}
		return s;
	}
	//处理过滤条件，以组织参数列表
	private static List<Map<String, Object>> prepareFilters(Map<String, Object> filterMap) {
		List<Map<String, Object>> filters = new ArrayList<>(filterMap.size());
		int i = 1;
		for (Map.Entry<String,Object> entry:filterMap.entrySet()) {
			Map<String, Object> param = new HashMap<>();
			param.put("filter_column", entry.getKey());
			param.put("filter_value", entry.getValue());
			param.put("filter_compare", "=");
			param.put("filter_left_bracket", "(");
			param.put("filter_right_bracket", ")");
			// Every entry except the last gets an AND link. With three filters, the first two
			// carry AND and the third carries none, giving (a=1) AND (b=2) AND (c=3).
			if (i<filterMap.size()) {
				param.put("filter_link", "AND");
				i++;
			}
			filters.add(param);
		}
		return filters;
	}

	private static void checkArgs(Object[] args) {
		Assert.notNull(args, "bizQuery函数参数为空");
		int length = args.length;
		Assert.isTrue(length == 4 || length == 5, "bizQuery的函数参数个数不对，应为4个或5个，而实际个数为:" +length);
	}

	//将查询结果读取为列表，超过1000行时报错
	private static List<Map<String, Object>> convertResultAsList(ObjectReader<Map<String, Object>> reader) {
		int totalCount = reader.getTotalCount();
		// The total is checked before reading, so an oversized result is refused without loading
		// rows; exactly 1000 rows is still allowed.
		if (totalCount > 1000) {
			throw new IscBizException("bizQuery函数不能查询超过1000行记录,该次查询涉及" + totalCount + "行记录");
		}
		List<Map<String, Object>> results = new ArrayList<>();
		Map<String,Object> bill = reader.read();
		// Reading stops at the first null returned by the reader.
		while (bill != null) {
			results.add(bill);
			bill = reader.read();
		}
		return results;
	}

	private static Map<String, Object> prepareRequires(String selectorStr) {
		Assert.notNull(selectorStr, "bizQuery必须指定查询字段");
		// Example: "name,org.number" gives two selectors; pieces for which D.s returns null are
		// skipped.
		String[] selectors = selectorStr.split(",");
		Assert.isTrue(selectors.length > 0, "bizQuery必须指定查询字段");
		// The TreeMap keeps the required property keys sorted by name.
		Map<String, Object> requires = new TreeMap<>();
		for (String selector : selectors) {
			String prop = D.s(selector);
			if (prop != null) {
				innerHandleProp(requires, prop);
			}
		}
		return requires;
	}


	private static void innerHandleProp(Map<String, Object> requires, String prop) {
		// A plain name is stored with the value 1. A dotted name such as entry.qty is split into
		// its segments and passed to SQLUtil.addEntryProperty.
		if (prop.indexOf('.') < 0) {
			requires.put(prop, 1);
		} else {
			String[] path = prop.split("\\.");
			SQLUtil.addEntryProperty(requires, path);
		}
	}

	@Override
	public String name() {
		// Scripts call this function by this name.
		return "bizQuery";
	}

}
