/*
 * Reads source rows for a data copy one at a time through a synchronized read(). The first call
 * builds the reader, chosen in turn from pushed data, an entity query, table or view SQL, a
 * structure script, or a service call, and wraps it with the configured filter; it also sets the
 * counter's total, capped at the provider's maximum. Each row is turned into a map, passed to the
 * source decorator, and its size and the read time are added to the counter. dispose() ends
 * reading and closes the reader.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

/**
 * 数据集成的源数据读取：推送数据、实体查询、表/视图SQL、服务和结构脚本，读出后经装饰器补充关联数据。
 */
public class DataCopyInput {

	private final DataCopyProvider p;
	private ObjectReader<Map<String, Object>> reader;
	/**
	 * Rows handed out so far, compared with getMaxCount() before each read.
	 */
	private int count;
	/**
	 * Once true, every later read() returns null without touching the reader.
	 */
	private boolean end;
	private boolean started;

	public DataCopyInput(DataCopyProvider p) {
		this.p = p;
	}

	/**
	 * Uses the given reader instead of building one; the provider's filter is not added on this
	 * path.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	DataCopyInput(DataCopyProvider p, ObjectReader<?> reader) {
		this.p = p;
		this.reader = (ObjectReader) reader;
	}

	@SuppressWarnings("unchecked")
	public synchronized Map<String, Object> read() {
		if (end) {
			return null;
		}
		// Time is added to the counter in finally, so calls that end the input or throw are timed
		// too.
		long start = System.currentTimeMillis();
		try {
			if (!started) {
				started = true;
				if (reader == null) {
					reader = createReader();
				}
				// A negative total means unknown and leaves the counter's total untouched; 5000
				// rows with a maximum of 1000 records 1000.
				int total = reader.getTotalCount();
				if (total >= 0) {
					p.getCounter().setTotalCount(Math.min(total, p.getMaxCount()));
				}
			}
			// Checked before reader.read(), so with a maximum of 1000 the 1001st call returns null
			// without consuming another row.
			if (count >= p.getMaxCount()) {
				end = true;
				return null;
			}
			Object obj = reader.read();
			if (obj == null) {
				end = true;
				return null;
			}
			Map<String, Object> row;
			if (obj instanceof DataRow) {
				row = ((DataRow) obj).toMap();
			} else if (obj instanceof Map) {
				row = (Map<String, Object>) obj;
			} else {
				throw new IscBizException("源端获取到的数据不是map类型,而是" + obj.getClass() + "类型,对应值为：" + obj);
			}
			count++;
			// Decoration runs before the size is measured, so related data it adds counts toward
			// read bytes.
			SourceDataDecorator decorator = p.getSourceDataDecorator();
			if (decorator != null) {
				decorator.decorate(row, p);
			}
			p.getCounter().incReadBytes(DbUtil.getObjectSize(row));
			return row;
		} finally {
			p.getCounter().incReadTime(System.currentTimeMillis() - start);
		}
	}

	public synchronized void dispose() {
		end = true;
		if (reader != null) {
			DbUtil.close(reader);
			reader = null;
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ObjectReader<Map<String, Object>> createReader() {
		Object pushed = p.getPushedData();
		if (pushed != null) {
			// Normalizes pushed data into a collection: a Collection as is, an array as a list,
			// any other object as a one-element list.
			Collection<?> list = pushed instanceof Collection ? (Collection<?>) pushed
					: pushed instanceof Object[] ? java.util.Arrays.asList((Object[]) pushed) : Collections.singletonList(pushed);
			return filterReader(new ListAsReader(list), p.prepareFilter());
		}
		ConnectionWrapper cn = p.getSourceConnection();
		if (p.sourceIsEntity()) {
			return queryEntity(cn);
		}
		if (p.sourceIsTable() || p.sourceIsView()) {
			return queryTable(cn);
		}
		if (p.sourceIsStruct()) {
			Map<String, Object> ctx = new HashMap<String, Object>();
			ctx.put("params", p.getFilterParams());
			ctx.put("$src", cn);
			// The structure script sees the filter parameters as "params" and the source
			// connection as "$src".
			return toReader(p.getSrcDataRetrieveScript().eval(ctx));
		}
		// Any remaining source type, such as a query or service, is fetched by calling the source
		// service with the filter parameters.
		return toReader(ServiceUtil.callService(cn, p.getSourceSchema(), p.getFilterParams(), null));
	}

	/**
	 * Accepts readers, collections and single maps; null raises a NullPointerException naming the
	 * source schema, and any other type an IllegalArgumentException naming its class.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ObjectReader<Map<String, Object>> toReader(Object result) {
		if (result instanceof ObjectReader) {
			return filterReader((ObjectReader) result, p.prepareFilter());
		}
		if (result instanceof Collection) {
			return filterReader(new ListAsReader((Collection) result), p.prepareFilter());
		}
		if (result instanceof Map) {
			return filterReader(new ListAsReader(Collections.singletonList(result)), p.prepareFilter());
		}
		if (result == null) {
			throw new NullPointerException("集成对象（" + p.getSourceSchema().get("number") + "）的查询结果为空！");
		}
		throw new IllegalArgumentException(result.getClass().getName());
	}

	/**
	 * Items whose value is "*" stand for no condition (the table path writes them as 1=1) and are
	 * dropped before the entity query.
	 */
	private ObjectReader<Map<String, Object>> queryEntity(ConnectionWrapper cn) {
		List<Map<String, Object>> filter = p.prepareFilter();
		Iterator<Map<String, Object>> it = filter.iterator();
		while (it.hasNext()) {
			if ("*".equals(it.next().get("filter_value"))) {
				it.remove();
			}
		}
		List<Map<String, String>> orderBy = new ArrayList<Map<String, String>>();
		for (Pair<String, String> o : p.getOrderBy()) {
			Map<String, String> m = new HashMap<String, String>();
			m.put("sort_field", o.getA());
			m.put("sort_mode", o.getB());
			orderBy.add(m);
		}
		return ConnectionManager.query(cn, p.getSourceSchema().getString("full_name"), p.getSourceRequires(), filter, orderBy);
	}

	/**
	 * One SQL text serves both a count and the row query; ORDER BY is appended only after the
	 * count has run, and both use the same value and type lists.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private ObjectReader<Map<String, Object>> queryTable(ConnectionWrapper cn) {
		Schema schema;
		String from;
		if (p.sourceIsTable()) {
			schema = p.getSourceTable();
			from = p.getSourceTable().getQuotedName();
		} else {
			schema = ViewUtil.getSchema(p.getSourceSchema(), cn);
			// A view is queried as a subquery aliased ISC_SOURCE_VIEW, with its schema taken from
			// ViewUtil.
			from = "(" + ViewUtil.getSQL(p.getSourceSchema()) + ") ISC_SOURCE_VIEW";
		}
		List<Integer> types = new ArrayList<Integer>();
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT ").append(select(schema)).append(" FROM ").append(from);
		String where = where(schema, p.prepareFilter(), values, types);
		if (where.length() > 0) {
			sql.append(" WHERE ").append(where);
		}
		long total = cn.executeCount(sql.toString(), values, types);
		StringBuilder order = new StringBuilder();
		for (Pair<String, String> o : p.getOrderBy()) {
			order.append(order.length() == 0 ? " ORDER BY " : ", ").append(schema.getField(o.getA()).getBinding())
					.append("desc".equalsIgnoreCase(o.getB()) ? " DESC" : " ASC");
		}
		sql.append(order);
		final ObjectReader<DataRow> rows = cn.executeQuery(sql.toString(), values, types);
		// Counts above Integer.MAX_VALUE are clipped to it because getTotalCount returns an int.
		final int totalCount = (int) Math.min(total, Integer.MAX_VALUE);
		ObjectReader<Map<String, Object>> r = new ObjectReader<Map<String, Object>>() {
			@Override
			public Map<String, Object> read() {
				DataRow row = rows.read();
				return row == null ? null : row.toMap();
			}

			@Override
			public int getTotalCount() {
				return totalCount;
			}

			@Override
			public void close() {
				DbUtil.close(rows);
			}
		};
		return r;
	}

	/**
	 * Selects the primary key first, then each top-level required field: entries whose value is a
	 * map or whose name has a dot are skipped, names missing from the schema are dropped, and a
	 * repeated binding is kept once. For example, pk id with requires {name, org.number,
	 * entry:{...}} gives the bindings of id and name; nothing found gives "*".
	 */
	private String select(Schema schema) {
		Set<String> fields = new HashSet<String>();
		StringBuilder sb = new StringBuilder();
		String pk = schema.getPrimaryKeyName();
		List<String> names = new ArrayList<String>();
		if (pk != null) {
			names.add(pk);
		}
		for (Map.Entry<String, Object> e : p.getSourceRequires().entrySet()) {
			if (!(e.getValue() instanceof Map) && e.getKey().indexOf('.') < 0) {
				names.add(e.getKey());
			}
		}
		for (String name : names) {
			Column c = schema.getField(name);
			if (c != null && fields.add(c.getBinding())) {
				sb.append(sb.length() == 0 ? "" : ", ").append(c.getBinding());
			}
		}
		return sb.length() == 0 ? "*" : sb.toString();
	}

	/**
	 * Joins the items into a WHERE text, appending each value and its SQL type in placeholder
	 * order. Each item's filter_link joins it to the next, AND unless it is OR, so the last item's
	 * link is ignored: A with link OR followed by B gives "A OR B". A "*" value becomes 1=1, a
	 * list or a string starting with "[" (parsed as a JSON array) becomes an IN list, and other
	 * values go to CommonUtil. No items gives "", which leaves out WHERE.
	 */
	private static String where(Schema schema, List<Map<String, Object>> items, List<Object> values, List<Integer> types) {
		StringBuilder filter = new StringBuilder();
		for (int i = 0; i < items.size(); i++) {
			Map<String, Object> item = items.get(i);
			filter.append(D.s(item.get("filter_left_bracket")) == null ? "" : item.get("filter_left_bracket"));
			Object value = item.get("filter_value");
			if ("*".equals(value)) {
				filter.append(" 1=1 ");
			} else {
				Column field = schema.getField(D.s(item.get("filter_column")));
				filter.append(field.getBinding()).append(' ');
				String compare = D.s(item.get("filter_compare"));
				if (value instanceof List) {
					inList(filter, values, types, field, (List<?>) value, compare);
				} else if (value instanceof String && ((String) value).startsWith("[")) {
					inList(filter, values, types, field, JSON.parseArray((String) value), compare);
				} else {
					CommonUtil.filterCompareHandle(filter, values, item, field, value, types);
				}
			}
			filter.append(D.s(item.get("filter_right_bracket")) == null ? "" : item.get("filter_right_bracket"));
			if (i < items.size() - 1) {
				filter.append("OR".equalsIgnoreCase(D.s(item.get("filter_link"))) ? " OR " : " AND ");
			}
		}
		return filter.toString().trim();
	}

	private static void inList(StringBuilder filter, List<Object> values, List<Integer> types, Column field, List<?> list, String compare) {
		// Only "not in" or "NOT_IN", in any case, negate; every other compare, including a missing
		// one, gives "in".
		filter.append("not in".equalsIgnoreCase(compare) || "NOT_IN".equalsIgnoreCase(compare) ? "not in" : "in").append(" (");
		for (int i = 0; i < list.size(); i++) {
			filter.append(i > 0 ? ",?" : "?");
			types.add(field.getSqlType());
			values.add(field.toSqlParam(list.get(i)));
		}
		// An empty list becomes "in (NULL)" so the SQL stays well formed.
		if (list.isEmpty()) {
			filter.append("NULL");
		}
		filter.append(')');
	}

	/**
	 * Null and empty items are dropped; if none remain the reader is returned unwrapped, otherwise
	 * it is wrapped in a MarkedReader with the remaining items as a Filter.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ObjectReader<Map<String, Object>> filterReader(ObjectReader r, List<Map<String, Object>> items) {
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> item : items) {
			if (item != null && !item.isEmpty()) {
				list.add(item);
			}
		}
		return list.isEmpty() ? r : new MarkedReader(r, new Filter(list));
	}

	/**
	 * Applies the same filter wrapping to a reader supplied from outside, using the items from the
	 * parameter's prepareFilter().
	 */
	public static ObjectReader<Map<String, Object>> createFilterReader(ObjectReader<?> r, DataCopyParam p) {
		return filterReader(r, p.prepareFilter());
	}
}
