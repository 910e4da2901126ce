/*
 * Supplies the source and target rows for a data comparison. The metadata type picks each side's
 * reader: entities are queried through ConnectionManager, tables and views through generated
 * parameterised SQL, and services are called and their result filtered in memory. Rows read
 * through readSource or readTarget are converted by CompUtil.dataRow2Map, and source rows then go
 * through the configured decorator. Source reads are serialised on this instance so several
 * comparison threads can share one source reader, and dispose releases the underlying copy
 * parameters.
 */
package kd.isc.iscb.platform.core.datacomp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.datacomp.builder.TableObjectReader;
import kd.isc.iscb.platform.core.datacomp.param.DataCompParam;
import kd.isc.iscb.platform.core.datacomp.util.CompUtil;
import kd.isc.iscb.platform.core.dc.e.DataCopyMapping;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.dc.e.MarkedReader;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ListAsReader;
import kd.isc.iscb.util.io.NullObjectReader;
import kd.isc.iscb.util.io.ObjectReader;

public class DataCompInput {

	private DataCompParam param;

	private DataCopyMapping mapping;

	DataCompInput(DataCompParam param) {
		this.param = param;
		this.mapping = new DataCopyMapping(param.getDataCopyParam());
	}

	public DataCompParam getParam() {
		return this.param;
	}

	public DataCopyMapping getMapping() {
		return mapping;
	}

	public ObjectReader<Map<String, Object>> getTarReader(List<Map<String, Object>> filters,
			List<String> conditionFields) {
		return this.getObjectReader(param.getDataCopyParam().getTargetConnection(),param.getDataCopyParam().getTargetSchema(), filters, conditionFields);
	}

	public ObjectReader<Map<String, Object>> getSrcReader(List<Map<String, Object>> filters,
			List<String> conditionFields) {
		return this.getObjectReader(param.getDataCopyParam().getSourceConnection(),param.getDataCopyParam().getSourceSchema(), filters, conditionFields);
	}

	/**
	 * Returns null when the reader is exhausted; non-null rows are normalised by
	 * CompUtil.dataRow2Map, and target rows are not decorated.
	 */
	public Map<String, Object> readTarget(ObjectReader<? extends Map<String, Object>> tarReader) {
		Map<String, Object> data = tarReader.read();
		if (data != null)
			data = CompUtil.dataRow2Map(data);
		return data;
	}
	
	/**
	 * Only the read itself is locked, so conversion and decoration of each returned row run
	 * outside the lock and can proceed on several threads at once.
	 */
	public Map<String, Object> readSource(ObjectReader<Map<String, Object>> srcReader) {
		Map<String, Object> data = read(srcReader);
		if (data != null) {
			data = CompUtil.dataRow2Map(data);
			decorate(data);
		}
		return data;
	}

	private synchronized Map<String, Object> read(ObjectReader<Map<String, Object>> srcReader) {
		return srcReader.read();
	}

	private void decorate(Map<String, Object> data) {
		SourceDataDecorator decorator = param.getDataCopyParam().getSourceDataDecorator();
		if (decorator == null)
			return;
		decorator.decorate(data, param.getDataCopyParam());
	}

	private ObjectReader<Map<String, Object>> getObjectReader(ConnectionWrapper cn, DynamicObject meta,
			List<Map<String, Object>> filters, List<String> conditionFields) {
		ObjectReader<Map<String, Object>> reader;
		// The type string selects the reader: TABLE and VIEW share the JDBC path, and any other
		// MetaType value raises IscBizException.
		MetaType metaType = MetaType.valueOf(meta.getString("type"));
		switch (metaType) {
		case ENTITY:
			reader = executeEntityQuery(cn, meta,filters,conditionFields);
			break;
		case TABLE:
		case VIEW:
			reader = executeJdbcQuery(cn, meta, filters,conditionFields);
			break;
		case QUERY:
			reader = executeApiQuery(cn, meta, filters);
			break;
		default:
			throw new IscBizException("不支持的类型：" + metaType.name());
		}
		return reader;
	}
	
	private ObjectReader<Map<String, Object>> executeEntityQuery(ConnectionWrapper cn, DynamicObject meta, List<Map<String, Object>> filters,
			List<String> conditionFields) {
		String entity = meta.getString("full_name");
		Map<String, Object> requires = getRequireFields(conditionFields);
		// Items whose value is "*" are removed from the caller's list itself before querying, so
		// the list passed in is changed.
		this.removeIgnoredItems(filters);
		return ConnectionManager.query(cn, entity, requires, filters, Collections.emptyList());
	}
	
	private ObjectReader<Map<String, Object>> executeJdbcQuery(ConnectionWrapper cn, DynamicObject meta,

			List<Map<String, Object>> filters, List<String> conditionFields) {
		String metaType = getMetaType(meta).name();
		final String tableName;
		Schema schema;
		// A table's schema comes from the connection by name; a view's SQL is wrapped as a
		// subquery aliased ISC_SOURCE_VIEW so the same select and where clauses apply to it.
		if (MetaType.TABLE.name().equals(metaType)) {
			tableName = D.s(meta.get("table_name"));
			schema = ConnectionManager.getTable(cn, tableName);
		} else {
			schema = ViewUtil.getSchema(meta, cn);
			tableName = "(" + ViewUtil.getSQL(meta) + ") ISC_SOURCE_VIEW ";
		}
		// createFilter fills types and values in the same order as the ? placeholders it writes,
		// and both lists are reused for the count and for the query.
		final List<Integer> types = new ArrayList<Integer>();
		final List<Object> values = new ArrayList<Object>();
		
		String select = createSelect(schema, conditionFields);
		String filter = createFilter(schema, types, values, filters);
		
		String sql = getSqlStr(select, filter, tableName);
		// The count runs first with the same SQL and parameters; it sizes the TableObjectReader
		// and must fit in an int.
		long totalCount = cn.executeCount(sql,values,types);
		if(totalCount > Integer.MAX_VALUE)
			throw new IscBizException("行数太多（" + totalCount + "），不支持数据对比！");
		// When no rows match, the query is skipped and an empty reader with count 0 is returned.
		if(totalCount > 0)
			return new TableObjectReader<>((ObjectReader) cn.executeQuery(sql, values, types), (int) totalCount);
		else	
			return new TableObjectReader<>(new NullObjectReader(), (int) totalCount);
	}

	private MetaType getMetaType(DynamicObject meta) {
		return MetaType.valueOf(meta.getString("type"));
	}
	
	private ObjectReader<Map<String, Object>> executeApiQuery(ConnectionWrapper cn, DynamicObject meta, List<Map<String, Object>> filters) {
		// The service is called with an empty argument map, so filtering happens afterwards on the
		// returned rows.
		Map<String, Object> data = Collections.EMPTY_MAP;
		Object result = ServiceUtil.callService(cn, meta, data, null);
		// An ObjectReader result is wrapped directly and a Collection is first turned into a
		// reader; null raises NullPointerException with the service number, and any other type
		// raises IllegalArgumentException naming its class.
		if (result instanceof ObjectReader) {
			ObjectReader reader = (ObjectReader) result;
			return createFilterReader(reader, filters);
		}
		if (result instanceof Collection) {
			Collection list = (Collection) result;
			return createFilterReader(new ListAsReader(list), filters);
		}
		if (result == null) {
			throw new NullPointerException("服务（" + meta.get("number") + "）的结果为空！");
		}
		throw new IllegalArgumentException(result.getClass().getName());

	}

	/**
	 * Builds the where-clause text and appends a bind value and SQL type for each placeholder.
	 * Each item adds its left bracket, condition and right bracket, and its filter_link joins it
	 * to the next item, so the last item's link is unused. A "*" value becomes 1=1, which keeps
	 * the brackets balanced. With empty brackets, an item on binding A with list [1,2], compare in
	 * and link OR, followed by one on B with [3] and not in, gives A in (?,?) OR B not in (?) with
	 * three values.
	 */
	private String createFilter(Schema src_table, List<Integer> types, List<Object> values,
			List<Map<String, Object>> filter_collection) {
		StringBuilder filter = new StringBuilder();
		for (int i = 0; i < filter_collection.size(); i++) {
			Map<String, Object> obj = filter_collection.get(i);
			filter.append(obj.get("filter_left_bracket"));
			Object value = obj.get("filter_value");
			if (isIgnoredFilterItem(value)) {
				filter.append(" 1=1 ");

			} else {
				Column field = getFilterField(src_table, D.s(obj.get("filter_column")));
				filter.append(field.getBinding());
				if (value instanceof List) {
					handleListTypeParam(filter, values, field, (List<?>) value, types,
							D.s(obj.get("filter_compare")));
				} else if (isArray(value)) {
					// A string starting with [ is parsed as a JSON array and handled like a List
					// value.
					List<?> list = JSON.parseObject(value.toString(), List.class);
					handleListTypeParam(filter, values, field, list, types, D.s(obj.get("filter_compare")));
				} else {
					// Scalar values are handed to CommonUtil.filterCompareHandle together with the
					// whole filter item.
					handleBaseTypeParam(filter, values, obj, field, value, types);
				}
			}
			filter.append(obj.get("filter_right_bracket"));
			if (i < filter_collection.size() - 1) {
				filter.append("OR".equals(obj.get("filter_link")) ? " OR " : " AND ");
			}
		}
		return filter.toString().trim();
	}

	/**
	 * Builds the field map for ConnectionManager.query, with 1 as the value for each condition
	 * field; the source primary key is added when it is set and not already present.
	 */
	private Map<String, Object> getRequireFields(List<String> conditionFields) {

		Map<String, Object> map = new HashMap<String, Object>(conditionFields.size());
		for (String field : conditionFields) {
			map.put(field, 1);
		}
		String pk = param.getDataCopyParam().getSourcePrimaryKey();
		if (pk != null && !map.containsKey(pk))
			map.put(pk, 1);
		return map;
	}

	private static boolean isIgnoredFilterItem(Object value) {
		return "*".equals(value);
	}

	private boolean isArray(Object value) {
		return value instanceof String && value.toString().startsWith("[");
	}

	private static Column getFilterField(Schema table, String filterColumn) {
		return table.getField(filterColumn);
	}

	/**
	 * 基础类型
	 */
	private void handleBaseTypeParam(StringBuilder filter, List<Object> values, Map<?, ?> obj, Column field,
			Object value, List<Integer> types) {

		CommonUtil.filterCompareHandle(filter, values, obj, field, value, types);
	}

	private void handleListTypeParam(StringBuilder filter, List<Object> values, Column field, List<?> list,
			List<Integer> types, String filter_compare) {
		// Any compare other than not in (matched case-insensitively) gives in; one ? is written
		// per element along with the column's SQL type and converted value, so [1,2,3] gives in
		// (?,?,?).
		String com = "not in".equalsIgnoreCase(filter_compare) ? " not in" : " in";
		filter.append(com);
		filter.append(" (");
		for (int i = 0; i < list.size(); i++) {
			if (i > 0)
				filter.append(',');
			filter.append('?');
			types.add(field.getSqlType());
			values.add(field.toSqlParam(list.get(i)));
		}
		filter.append(')');
	}
	

	private String getSqlStr(String select, String filter, String tableName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(select);
		sb.append(" from ").append(tableName);
		if (filter.length() > 0)
			sb.append(" where ").append(filter);

		return sb.toString();
	}

	/**
	 * Selects only the condition fields that contain no dot, plus the primary key when the schema
	 * has one, with duplicates removed by column binding, so a condition field that is also the
	 * key appears once.
	 */
	private String createSelect(Schema tableSchema, List<String> conditionFields) {
		/* select */
		StringBuilder select = new StringBuilder();
		/* 去重set */
		Set<String> fieldSet = new HashSet<String>();
		/* 添加filter里的字段 */
		for (String field : conditionFields) {
			if ((field != null) && (field.indexOf('.') < 0))
				appendColumnFormMasterTable(tableSchema, select, fieldSet, field);
		}
		
		String primaryKeyName = tableSchema.getPrimaryKeyName();
		if (primaryKeyName != null) {
			appendColumnFormMasterTable(tableSchema, select, fieldSet, primaryKeyName);
		}
		
		return select.toString();
	}

	private void appendColumnFormMasterTable(Schema tableSchema, StringBuilder select, Set<String> fieldSet,
			String src) {
		Column field = tableSchema.getField(src);
		String binding = field.getBinding();
		// The comma depends on the set's size, not on the builder, so the first column added never
		// gets a leading separator.
		if (!fieldSet.contains(binding)) {
			if (fieldSet.size() > 0) {
				select.append(", ");
			}
			select.append(binding);
		}
		fieldSet.add(binding);
	}

	/**
	 * Removing through the iterator changes the caller's list in place without a
	 * ConcurrentModificationException.
	 */
	private void removeIgnoredItems(List<Map<String, Object>> filter) {
		Iterator<Map<String, Object>> it = filter.iterator();
		while (it.hasNext()) {
			Map<String, Object> item = it.next();
			Object value = item.get("filter_value");
			if (isIgnoredFilterItem(value)) {
				it.remove();
			}
		}
	}

	/**
	 * Wraps the reader in a MarkedReader with a Filter built from the items only when there are
	 * any; with no filters the reader is returned unchanged.
	 */
	private static ObjectReader createFilterReader(ObjectReader reader, List<Map<String, Object>> filterFields) {
		if (filterFields.size() > 0)
			reader = new MarkedReader(reader, new Filter(filterFields));
		return reader;
	}

	public void dispose() {
		this.param.getDataCopyParam().dispose();
	}

}
