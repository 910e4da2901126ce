/*
 * A flow node step that fetches rows of an integration object and stores them in one variable.
 * invoke picks a connection, then either calls a service-type object with evaluated parameters or
 * builds field, filter and sort lists and runs a query. The rows are then shaped by varIsArray and
 * resultIsMap before assignment. Filter and parameter values are evaluated against the current
 * execution on each invoke.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.SQLUtil;
import kd.isc.iscb.platform.core.dc.e.ServiceUtil;
import kd.isc.iscb.platform.core.sf.res.DataSourceResource;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * The data retriever node: queries an integration object (isc_metadata_schema) through its connection
 * (a service object is called with the node's parameters) and assigns the rows to a variable.
 */
public class DataRetrieverApplication implements Application {
	private final DynamicObject metaSchema;
	private final String assignVarName;
	/**
	 * Null lists become empty lists in the constructor, so the loops below never see null.
	 */
	private final List<Map<String, Object>> retrieverEntries, filterEntries, sortEntries, paramEntries;
	/**
	 * When varIsArray is set, all rows are stored. Otherwise only the first row is used, either as
	 * the row itself when resultIsMap is set or wrapped in a one-element list.
	 */
	private final boolean varIsArray, resultIsMap;

	public DataRetrieverApplication(DynamicObject metaSchema, String assignVarName,
			List<Map<String, Object>> retrieverEntries, List<Map<String, Object>> filterEntries,
			List<Map<String, Object>> sortEntries, List<Map<String, Object>> paramEntries, boolean varIsArray,
			boolean resultIsMap) {
		this.metaSchema = metaSchema;
		this.assignVarName = assignVarName;
		this.retrieverEntries = nonNull(retrieverEntries);
		this.filterEntries = nonNull(filterEntries);
		this.sortEntries = nonNull(sortEntries);
		this.paramEntries = nonNull(paramEntries);
		this.varIsArray = varIsArray;
		this.resultIsMap = resultIsMap;
	}

	private static List<Map<String, Object>> nonNull(List<Map<String, Object>> list) {
		return list == null ? Collections.<Map<String, Object>>emptyList() : list;
	}

	@Override
	public void compile(VariableScope scope) {
	}

	@Override
	public void invoke(Execution e) {
		// The data source id comes from the schema's group_id.
		long dataSourceId = D.l(metaSchema.get("group_id"));
		// When DataSourceResource is ready the connection comes from it and is not closed here.
		// Otherwise a new connection is opened from the data source's link and closed in finally.
		boolean pooled = DataSourceResource.isReady();
		ConnectionWrapper cn = pooled ? DataSourceResource.getConnection(dataSourceId)
				: ConnectionManager.getConnection(DataSource.get(dataSourceId).getDbLink());
		try {
			List<Object> rows = "SERVICE".equalsIgnoreCase(metaSchema.getString("type")) ? callService(e, cn) : query(e, cn);
			Object value;
			// With rows [r1, r2], an array variable gets [r1, r2], a map result gets r1, and
			// anything else gets [r1]; with no rows an array variable gets an empty list and any
			// other variable gets null.
			if (varIsArray) {
				value = rows;
			} else if (rows.isEmpty()) {
				value = null;
			} else {
				value = resultIsMap ? rows.get(0) : Collections.singletonList(rows.get(0));
			}
			e.set(assignVarName, value);
		} finally {
			if (!pooled) {
				cn.close();
			}
		}
	}

	private List<Object> callService(Execution e, ConnectionWrapper cn) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		for (Map<String, Object> p : paramEntries) {
			params.put(D.s(p.get("param_name")), ExprUtil.evalAssignValue(e, p.get("param_value")));
		}
		Object result = ServiceUtil.callService(cn, metaSchema, params, null);
		// A collection result is copied into a new list, a single object becomes a one-element
		// list, and null becomes an empty list.
		if (result instanceof Collection) {
			return new ArrayList<Object>((Collection<?>) result);
		}
		return result == null ? new ArrayList<Object>() : new ArrayList<Object>(Collections.singletonList(result));
	}

	private List<Object> query(Execution e, ConnectionWrapper cn) {
		Map<String, Object> requires = new LinkedHashMap<String, Object>();
		for (Map<String, Object> r : retrieverEntries) {
			// The field path comes from "field", or from "retriever_field" when that key is
			// absent, and a path like a.b is split into segments for nested entries.
			String field = D.s(r.containsKey("field") ? r.get("field") : r.get("retriever_field"));
			if (field != null) {
				SQLUtil.addEntryProperty(requires, field.split("\\."));
			}
		}
		List<Map<String, Object>> filters = new ArrayList<Map<String, Object>>(filterEntries.size());
		for (Map<String, Object> f : filterEntries) {
			// Each filter is copied before its value is replaced, so the stored entries keep the
			// raw expression for the next run.
			Map<String, Object> filter = new HashMap<String, Object>(f);
			filter.put("filter_value", ExprUtil.evalAssignValue(e, f.get("filter_value")));
			filters.add(filter);
		}
		List<Map<String, String>> orderBy = new ArrayList<Map<String, String>>(sortEntries.size());
		for (Map<String, Object> s : sortEntries) {
			// Only the sort field and the sort mode are passed on.
			Map<String, String> o = new HashMap<String, String>(2);
			o.put("sort_field", D.s(s.get("sort_field")));
			o.put("sort_mode", D.s(s.get("sort_mode")));
			orderBy.add(o);
		}
		List<Object> rows = new ArrayList<Object>();
		// The reader is closed by try-with-resources, even when the read loop stops early.
		try (ObjectReader<Map<String, Object>> reader = cn.getFactory().query(cn, metaSchema.getString("full_name"),
				requires, filters, orderBy)) {
			for (Map<String, Object> row = reader.read(); row != null; row = reader.read()) {
				rows.add(row);
				// For a single-value variable the read stops after the first row instead of
				// fetching them all.
				if (!varIsArray) {
					break;
				}
			}
		}
		return rows;
	}
}
