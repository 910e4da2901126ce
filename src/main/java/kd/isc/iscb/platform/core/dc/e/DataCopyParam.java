/*
 * Collects what one data copy run needs: the data copy schema, an optional trigger and execution
 * record, the source and target connections, filter items, limits and a shared Counter. It
 * implements the provider, consumer and transformer interfaces, so reading, mapping and writing
 * code can all use the same object. Settings are read through cfg(), trigger value first and
 * schema second. Connections, metadata, tables, judge fields and scripts are built on first use
 * and cached. Connections opened here are closed by dispose(), but those handed in by a caller are
 * left open.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ischub.EventRequest;
import kd.isc.iscb.platform.core.connector.ischub.HubEventBindingCache;
import kd.isc.iscb.platform.core.connector.ischub.eventlog.EventLogExtendInfo;
import kd.isc.iscb.platform.core.dc.e.d.EntryCollectionType;
import kd.isc.iscb.platform.core.dc.e.d.Util;
import kd.isc.iscb.platform.core.dc.e.p.ViewUtil;
import kd.isc.iscb.platform.core.dc.e.s.CompositeSourceDataDecorator;
import kd.isc.iscb.platform.core.dc.e.s.SourceDataDecorator;
import kd.isc.iscb.platform.core.dc.e.v.ConstEvaluator;
import kd.isc.iscb.platform.core.dc.e.v.Evaluator;
import kd.isc.iscb.platform.core.dc.e.v.EvaluatorFactory;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.dc.e.v.FixScriptUtil;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.platform.core.dc.meta.DataCopyProvider;
import kd.isc.iscb.platform.core.dc.meta.DataCopyTransformer;
import kd.isc.iscb.platform.core.dc.meta.DefaultDataCopyConsumer.Mode;
import kd.isc.iscb.platform.core.dc.meta.MetaUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.Counter;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.misc.Triple;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.core.Reference;
import kd.isc.iscb.util.script.data.ValueRange;

/**
 * 数据集成的运行参数：集成方案、启动方案、执行记录、源和目标的连接、过滤条件和计数器。
 */
public class DataCopyParam implements DataCopyProvider, DataCopyConsumer, DataCopyTransformer {

	private static final String FILTER_VALUE = "filter_value";
	private static final String FILTER_COMPARE = "filter_compare";
	private static final String FILTER_COLUMN = "filter_column";
	private static final String FILTER_LINK = "filter_link";
	private static final String LEFT = "filter_left_bracket";
	private static final String RIGHT = "filter_right_bracket";

	private final DynamicObject schema;
	private final DynamicObject trigger;
	private final DynamicObject execution;
	/**
	 * One counter per run, reached through getCounter() by reading and writing code.
	 */
	private final Counter counter = new Counter();
	private Map<String, Object> filterParams;
	/**
	 * When set, these items replace the schema's filter_entries in prepareFilter().
	 */
	private List<Map<String, Object>> filterItems;
	private Object pushedData;
	private String realSrc;
	private String realTar;
	private ConnectionWrapper srcCn;
	private ConnectionWrapper tarCn;
	/**
	 * False when the connections were passed in, so dispose() does not close them.
	 */
	private boolean ownsConnections = true;
	/**
	 * Integer.MAX_VALUE means no limit and also marks the value as not yet set.
	 */
	private int maxCount = Integer.MAX_VALUE;
	private Mode mode;
	private boolean noJudgeFields;
	private DynamicObject srcMeta;
	private DynamicObject tarMeta;
	private Table srcTable;
	private Table tarTable;
	private Map<String, List<String>> judgeFields;
	private Map<String, DataType> srcProps;
	private Map<String, DataType> tarProps;
	private Map<String, Pair<Table, String>> tarEntryTables;
	private Map<String, Set<String>> targetFields;
	private Script readerScript;
	private Script targetScript;
	/**
	 * Separates "no target script" from "not yet loaded", since targetScript stays null in both
	 * cases.
	 */
	private boolean targetScriptLoaded;
	/**
	 * Evaluator for the proxy user, and whether it came from a #{...} expression.
	 */
	private Pair<Evaluator, Boolean> proxyUser;

	public DataCopyParam(DynamicObject schemaOrTrigger) {
		this(schemaOrTrigger, new HashMap<String, Object>());
	}

	public DataCopyParam(DynamicObject schemaOrTrigger, Map<String, Object> filterParams) {
		// A trigger entity resolves its schema by data_copy_id; any other entity is taken as the
		// schema itself.
		this(null, triggerOf(schemaOrTrigger), schemaOf(schemaOrTrigger), filterParams, null, null, null);
	}

	public DataCopyParam(DynamicObject schema, List<Map<String, Object>> filterItems) {
		this(schema, new HashMap<String, Object>());
		// Null and empty items are dropped; a null list keeps the schema's own filter.
		this.filterItems = nonEmptyItems(filterItems);
	}

	public DataCopyParam(DynamicObject schema, ConnectionWrapper src, ConnectionWrapper tar) {
		this(schema);
		this.srcCn = src;
		this.tarCn = tar;
		this.ownsConnections = false;
	}

	DataCopyParam(DynamicObject execution, DynamicObject trigger, DynamicObject schema, Map<String, Object> filterParams,
			Object pushedData, String realSrc, String realTar) {
		this.execution = execution;
		this.trigger = trigger;
		this.schema = schema;
		this.filterParams = filterParams == null ? new HashMap<String, Object>() : filterParams;
		this.realSrc = realSrc;
		this.realTar = realTar;
		// A blank mode falls back to ResumeOnError; an unknown name makes Mode.valueOf throw.
		this.mode = Mode.valueOf(StringUtil.trim(D.s(schema.get("mode")), "ResumeOnError"));
		setPushedData(pushedData);
	}

	private static boolean isTrigger(DynamicObject obj) {
		return "isc_data_copy_trigger".equals(obj.getDataEntityType().getName());
	}

	private static DynamicObject triggerOf(DynamicObject obj) {
		return isTrigger(obj) ? obj : null;
	}

	private static DynamicObject schemaOf(DynamicObject obj) {
		return isTrigger(obj) ? DataCopySchema.get(obj.getLong("data_copy_id")) : obj;
	}

	private static List<Map<String, Object>> nonEmptyItems(List<Map<String, Object>> items) {
		if (items == null) {
			return null;
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(items.size());
		for (Map<String, Object> item : items) {
			if (item != null && !item.isEmpty()) {
				list.add(item);
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	private void setPushedData(Object data) {
		// A pushed map with $is_filter set carries filter items, not data, so pushedData stays
		// null and the source is queried with those items.
		if (data instanceof Map && D.x(((Map<String, Object>) data).get("$is_filter"))) {
			this.filterItems = nonEmptyItems((List<Map<String, Object>>) ((Map<String, Object>) data).get("$filter_items"));
			this.pushedData = null;
		} else {
			this.pushedData = data;
		}
	}

	// ---------- 基本对象 ----------

	@Override
	public DynamicObject getSchema() {
		return schema;
	}

	@Override
	public DynamicObject getTrigger() {
		return trigger;
	}

	@Override
	public DynamicObject getExecution() {
		return execution;
	}

	@Override
	public String getExecutionId() {
		return execution == null ? null : D.s(execution.getPkValue());
	}

	@Override
	public Counter getCounter() {
		return counter;
	}

	@Override
	public Pair<String, String> getTaskNumber() {
		// The trigger's number is preferred; the second value is the execution number, or null
		// without an execution.
		String number = trigger != null ? trigger.getString("number") : schema.getString("number");
		return new Pair<String, String>(number, execution == null ? null : execution.getString("number"));
	}

	@Override
	public Pair<String, String> getTaskInfo() {
		return new Pair<String, String>(schema.getString("name"), schema.getString("number"));
	}

	@Override
	public Map<String, Object> getFilterParams() {
		return filterParams;
	}

	@Override
	public Object getPushedData() {
		return pushedData;
	}

	@Override
	public int getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(int max) {
		// The limit can be set only once: a second call throws, for example 100 then 200. Setting
		// Integer.MAX_VALUE leaves it settable.
		if (maxCount != Integer.MAX_VALUE) {
			throw new IscBizException("允许读取的最大行数已设置为（" + maxCount + "），不可改写。");
		}
		maxCount = max;
	}

	public void setResumeOnError() {
		mode = Mode.ResumeOnError;
	}

	public boolean isResumeOnError() {
		return mode == Mode.ResumeOnError;
	}

	public void setNoJudgeFields() {
		noJudgeFields = true;
		// Clears the cache so the next getTargetJudgeFields() rebuilds it with only an empty "$"
		// list.
		judgeFields = null;
	}

	public boolean recordOidMappings() {
		return schema.getBoolean("record_oid_mappings");
	}

	public boolean isRecordOidLog() {
		return schema.getBoolean("record_oid_log");
	}

	/** A setting of the trigger, else of the schema; unset ("" or 0) gives null. */
	private Object cfg(String field) {
		// Reads the trigger only when its entity type has the property; a trigger batch_size of 0
		// with a schema value of 500 gives 500, while 0 in both gives null.
		Object v = trigger != null && trigger.getDataEntityType().getProperties().get(field) != null ? trigger.get(field) : null;
		if (unset(v) && schema.getDataEntityType().getProperties().get(field) != null) {
			v = schema.get(field);
		}
		return unset(v) ? null : v;
	}

	private static boolean unset(Object v) {
		// Numbers count as unset when zero, everything else when blank after trimming.
		return v instanceof Number ? ((Number) v).doubleValue() == 0 : StringUtil.trim(D.s(v), null) == null;
	}

	public String getMutex() {
		return D.s(cfg("mutex"));
	}

	public int getRetryCount() {
		return D.i(cfg("retry_count"));
	}

	public int[] getRetryIntervals() {
		// Unset gives 1, 5, 10; otherwise a comma list such as "2, 4" gives {2, 4}.
		String s = D.s(cfg("retry_intervals"));
		if (s == null) {
			return new int[] { 1, 5, 10 };
		}
		String[] a = s.split(",");
		int[] r = new int[a.length];
		for (int i = 0; i < a.length; i++) {
			r[i] = D.i(a[i].trim());
		}
		return r;
	}

	@SuppressWarnings("unchecked")
	public EventLogExtendInfo getHubExtendInfo() {
		Object data = pushedData;
		// Pushed data in list form is examined through its first element only.
		if (data instanceof List && !((List<?>) data).isEmpty()) {
			data = ((List<?>) data).get(0);
		}
		if (data instanceof Map) {
			Object info = ((Map<String, Object>) data).get("$event_ext_info");
			if (info instanceof Map) {
				return new EventLogExtendInfo((Map<String, Object>) info);
			}
		}
		return null;
	}

	public List<EventRequest> getIscEvenRequests(DataCopyEvent.Type evt) {
		// Without a trigger there are no event bindings to look up.
		if (trigger == null) {
			return Collections.emptyList();
		}
		return HubEventBindingCache.find("isc_data_copy_trigger", D.l(trigger.getPkValue()), evt.name());
	}

	// ---------- 连接 ----------

	private long dataSourceId(boolean src) {
		// Source id priority: a named real data source, then the trigger's new_source_system_id
		// (source side only, when nonzero), then the schema's data_source_id or data_target_id.
		String real = src ? realSrc : realTar;
		if (real != null) {
			return DataSource.get(real).getId();
		}
		if (src && trigger != null && trigger.getLong("new_source_system_id") != 0) {
			return trigger.getLong("new_source_system_id");
		}
		return schema.getLong(src ? "data_source_id" : "data_target_id");
	}

	private ConnectionWrapper connect(boolean src) {
		long dbLink = DataSource.get(dataSourceId(src)).getDbLink();
		// The license flag is pushed only around getConnection and popped in finally, so the push
		// and pop stay paired even when connecting throws.
		ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense(schema));
		try {
			return ConnectionManager.getConnection(dbLink);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Override
	public synchronized ConnectionWrapper getSourceConnection() {
		// Opened under the object's lock, so concurrent callers share one source connection.
		if (srcCn == null) {
			srcCn = connect(true);
		}
		return srcCn;
	}

	@Override
	public synchronized ConnectionWrapper getTargetConnection() {
		if (tarCn == null) {
			tarCn = connect(false);
		}
		return tarCn;
	}

	/**
	 * When the target is the same object as the source, it is closed once. Fields are reset to
	 * null, so a later getter opens new connections; unowned connections are neither closed nor
	 * cleared.
	 */
	public synchronized void dispose() {
		if (ownsConnections) {
			if (srcCn != null) {
				srcCn.close();
			}
			if (tarCn != null && tarCn != srcCn) {
				tarCn.close();
			}
			srcCn = null;
			tarCn = null;
		}
	}

	@Override
	public Object getSsid() {
		// Opens the source connection if it is not yet open.
		return getSourceConnection().getConfig().getPkValue();
	}

	// ---------- 源 ----------

	@Override
	public DynamicObject getSourceSchema() {
		if (srcMeta == null) {
			srcMeta = MetaDataSchema.get(schema.getLong("source_schema_id"));
		}
		return srcMeta;
	}

	/**
	 * The source kind comes from the metadata's type: TABLE, VIEW, ENTITY, STRUCT, or QUERY and
	 * SERVICE for sourceIsQuery().
	 */
	private boolean srcType(String t) {
		return t.equals(getSourceSchema().getString("type"));
	}

	@Override
	public boolean sourceIsTable() {
		return srcType("TABLE");
	}

	@Override
	public boolean sourceIsView() {
		return srcType("VIEW");
	}

	@Override
	public boolean sourceIsEntity() {
		return srcType("ENTITY");
	}

	@Override
	public boolean sourceIsQuery() {
		return srcType("QUERY") || srcType("SERVICE");
	}

	@Override
	public boolean sourceIsStruct() {
		return srcType("STRUCT");
	}

	@Override
	public synchronized Table getSourceTable() {
		if (srcTable == null) {
			srcTable = ConnectionManager.getTable(getSourceConnection(), getSourceTableName());
		}
		return srcTable;
	}

	@Override
	public String getSourceTableName() {
		return D.s(getSourceSchema().get("table_name"));
	}

	@Override
	public String getSourcePrimaryKey() {
		return MetaUtil.getPrimaryKey(getSourceSchema());
	}

	@Override
	public SourceDataDecorator getSourceDataDecorator() {
		// Built anew on each call from the current config, joining decorators in a fixed order:
		// reference tables, entry tables, script, timestamp.
		List<SourceDataDecorator> list = new ArrayList<SourceDataDecorator>(4);
		if (!getSourceRefTables().isEmpty()) {
			list.add(SourceDataDecorator.REF_TABLE);
		}
		if (!getSourceEntryTables().isEmpty()) {
			list.add(SourceDataDecorator.ENTRY_TABLE);
		}
		if (getReaderScript() != null) {
			list.add(SourceDataDecorator.SCRIPT);
		}
		if (hasConfigSourceTsField()) {
			list.add(SourceDataDecorator.TIMESTAMP);
		}
		SourceDataDecorator d = null;
		for (SourceDataDecorator e : list) {
			// Nests left to right: all four give Composite(Composite(Composite(REF, ENTRY),
			// SCRIPT), TIMESTAMP); none gives null, which DataCopyInput treats as no decoration.
			d = d == null ? e : new CompositeSourceDataDecorator(d, e);
		}
		return d;
	}

	/**
	 * Absent properties give null; a "<field>_tag" companion, when the entity has it and it is
	 * non-null, wins over the field, and blank text becomes null.
	 */
	private String text(DynamicObject obj, String field) {
		if (obj.getDataEntityType().getProperties().get(field) == null) {
			return null;
		}
		String tag = obj.getDataEntityType().getProperties().get(field + "_tag") == null ? null : D.s(obj.get(field + "_tag"));
		String s = tag != null ? tag : D.s(obj.get(field));
		return s == null || s.trim().isEmpty() ? null : s;
	}

	@Override
	public synchronized Script getReaderScript() {
		// Only a compiled script is cached, so a schema without a reader script is re-read on
		// every call.
		if (readerScript == null) {
			String s = text(schema, "reader_script");
			if (s != null) {
				readerScript = FixScriptUtil.compile(s, schema);
			}
		}
		return readerScript;
	}

	@Override
	public Script getSrcDataRetrieveScript() {
		// Compiled on each call; a missing script throws, and DataCopyInput calls this only for
		// STRUCT sources.
		String s = text(schema, "src_retrieve_script");
		if (s == null) {
			throw new IscBizException("集成方案（" + schema.getString("number") + "）没有设置数据查询脚本。");
		}
		return FixScriptUtil.compile(s, schema);
	}

	@Override
	public Map<String, Object> getSourceRequires() {
		// Adds the source primary key and the configured timestamp field when not already present,
		// so the required set always includes them.
		Map<String, Object> requires = SQLUtil.prepareRequires(schema);
		String pk = getSourcePrimaryKey();
		if (pk != null) {
			requires.putIfAbsent(pk, 1);
		}
		if (hasConfigSourceTsField()) {
			requires.putIfAbsent(getSourceTsField(), 1);
		}
		return requires;
	}

	@Override
	public boolean supportsFileCopy() {
		return schema.getBoolean("supports_file_copy");
	}

	@Override
	public String getSourceTsField() {
		return D.s(cfg("src_ts_field"));
	}

	@Override
	public boolean hasConfigSourceTsField() {
		return getSourceTsField() != null;
	}

	@Override
	public List<Pair<String, String>> getOrderBy() {
		List<Pair<String, String>> list = new ArrayList<Pair<String, String>>();
		for (DynamicObject e : schema.getDynamicObjectCollection("sort_entries")) {
			String field = D.s(e.get("sort_field"));
			// Rows without a sort field are skipped, and any mode other than desc (in any case)
			// becomes asc.
			if (field != null) {
				list.add(new Pair<String, String>(field, "desc".equalsIgnoreCase(D.s(e.get("sort_mode"))) ? "desc" : "asc"));
			}
		}
		return list;
	}

	/**
	 * A relation belongs to the target when its nonzero master table is the target schema and
	 * target and source differ; otherwise it is a source relation. With source and target the same
	 * schema, every relation counts as source.
	 */
	private List<DynamicObject> relations(String type, boolean source) {
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		long masterOfTarget = schema.getLong("target_schema_id");
		for (DynamicObject e : schema.getDynamicObjectCollection("relation_mapping")) {
			if (type.equals(e.getString("relation_type"))) {
				boolean isTar = e.getLong("master_table_id") != 0 && e.getLong("master_table_id") == masterOfTarget
						&& masterOfTarget != schema.getLong("source_schema_id");
				if (isTar != source) {
					list.add(e);
				}
			}
		}
		return list;
	}

	private Schema relationSchema(DynamicObject e, ConnectionWrapper cn) {
		DynamicObject meta = MetaDataSchema.get(e.getLong("data_table_id"));
		// View relations get their schema from ViewUtil, others from the table of that name on the
		// connection.
		if ("VIEW".equals(meta.getString("type"))) {
			return ViewUtil.getSchema(meta, cn);
		}
		return ConnectionManager.getTable(cn, meta.getString("table_name"));
	}

	@Override
	public Map<String, Pair<Schema, String>> getSourceRefTables() {
		Map<String, Pair<Schema, String>> map = new LinkedHashMap<String, Pair<Schema, String>>();
		for (DynamicObject e : relations("ref_table", true)) {
			map.put(e.getString("relation_alias"), new Pair<Schema, String>(relationSchema(e, getSourceConnection()), e.getString("master_ref_field")));
		}
		return map;
	}

	@Override
	public Map<String, Triple<Schema, String, String>> getSourceEntryTables() {
		Map<String, Triple<Schema, String, String>> map = new LinkedHashMap<String, Triple<Schema, String, String>>();
		for (DynamicObject e : relations("entry_table", true)) {
			// Entry tables carry null as the third value.
			map.put(e.getString("relation_alias"),
					new Triple<Schema, String, String>(relationSchema(e, getSourceConnection()), e.getString("master_ref_field"), null));
		}
		return map;
	}

	@Override
	public List<Map<String, Object>> prepareFilter() {
		// A copy is returned so callers may edit the list without touching the stored items.
		if (filterItems != null) {
			return new ArrayList<Map<String, Object>>(filterItems);
		}
		List<Map<String, Object>> filter = new ArrayList<Map<String, Object>>();
		for (DynamicObject obj : schema.getDynamicObjectCollection("filter_entries")) {
			Object column = obj.get(FILTER_COLUMN);
			Object compare = obj.get(FILTER_COMPARE);
			// A blank fixed value is replaced by the filter parameter named in filter_value_var,
			// and the result is evaluated by ExprEvaluator.
			Object value = obj.get("filter_value_fixed");
			if (StringUtil.isEmpty(D.s(value))) {
				value = filterParams.get(obj.getString("filter_value_var"));
			}
			value = ExprEvaluator.calc(value, this, null, null);
			// Only IS_NULL and IS_NOT_NULL may go without a value; any other compare throws,
			// naming the column.
			if (value == null && !"IS_NULL".equals(compare) && !"IS_NOT_NULL".equals(compare)) {
				throw new IscBizException("条件字段(" + column + ")没有设置比较值！");
			}
			if (value instanceof ValueRange) {
				// A range becomes two items, ">=" on the lower bound joined by AND to "<=" on the
				// upper bound, wrapped in an extra pair of brackets outside the entry's own; the
				// entry's link moves to the second item. With no brackets and a range of 1 to 9 on
				// column a, this gives the condition (a >= 1 AND a <= 9).
				ValueRange<?> r = (ValueRange<?>) value;
				String l = D.s(obj.get(LEFT));
				String rb = D.s(obj.get(RIGHT));
				filter.add(item(l == null ? "(" : "(" + l, column, ">=", r.getLBound(), null, "AND"));
				filter.add(item(null, column, "<=", r.getUBound(), rb == null ? ")" : rb + ")", obj.get(FILTER_LINK)));
			} else {
				filter.add(item(obj.get(LEFT), column, compare, value, obj.get(RIGHT), obj.get(FILTER_LINK)));
			}
		}
		return filter;
	}

	/**
	 * Builds one filter item in the map shape read by DataCopyInput's where().
	 */
	private static Map<String, Object> item(Object left, Object column, Object compare, Object value, Object right, Object link) {
		Map<String, Object> item = new HashMap<String, Object>();
		item.put(LEFT, left);
		item.put(FILTER_COLUMN, column);
		item.put(FILTER_COMPARE, compare);
		item.put(FILTER_VALUE, value);
		item.put(RIGHT, right);
		item.put(FILTER_LINK, link);
		return item;
	}

	// ---------- 目标 ----------

	@Override
	public DynamicObject getTargetSchema() {
		if (tarMeta == null) {
			tarMeta = MetaDataSchema.get(schema.getLong("target_schema_id"));
		}
		return tarMeta;
	}

	private boolean tarType(String t) {
		return t.equals(getTargetSchema().getString("type"));
	}

	@Override
	public boolean targetIsTable() {
		return tarType("TABLE");
	}

	@Override
	public boolean targetIsEntity() {
		return tarType("ENTITY");
	}

	@Override
	public boolean targetIsService() {
		return tarType("SERVICE");
	}

	@Override
	public synchronized Table getTargetTable() {
		if (tarTable == null) {
			tarTable = ConnectionManager.getTable(getTargetConnection(), getTargetTableName());
		}
		return tarTable;
	}

	@Override
	public String getTargetTableName() {
		return D.s(getTargetSchema().get("table_name"));
	}

	@Override
	public String getTargetPrimaryKey() {
		return MetaUtil.getPrimaryKey(getTargetSchema());
	}

	@Override
	public synchronized Map<String, List<String>> getTargetJudgeFields() {
		// Built once: "$" holds top-level candidate-key fields and is always present, even when
		// empty, while nested targets are keyed by their path without "[]". For example,
		// "entries[].code" goes under "entries" as "code" and "number" under "$"; duplicates are
		// kept once.
		if (judgeFields == null) {
			judgeFields = new LinkedHashMap<String, List<String>>();
			judgeFields.put("$", new ArrayList<String>());
			if (!noJudgeFields) {
				for (DynamicObject e : schema.getDynamicObjectCollection("mapping_entries")) {
					String tar = D.s(e.get("mapping_tar_column"));
					if (tar == null || !e.getBoolean("candidate_key")) {
						continue;
					}
					int idx = tar.lastIndexOf('.');
					String key = idx < 0 ? "$" : tar.substring(0, idx).replace("[]", "");
					String field = idx < 0 ? tar : tar.substring(idx + 1);
					List<String> list = judgeFields.get(key);
					if (list == null) {
						judgeFields.put(key, list = new ArrayList<String>());
					}
					if (!list.contains(field)) {
						list.add(field);
					}
				}
			}
		}
		return judgeFields;
	}

	@Override
	public List<String> getJudgeFields() {
		// Read-only view of the top-level judge fields.
		return Collections.unmodifiableList(getTargetJudgeFields().get("$"));
	}

	public List<String> getSourceJudgeFields() {
		List<String> list = new ArrayList<String>();
		for (DynamicObject e : schema.getDynamicObjectCollection("mapping_entries")) {
			String tar = D.s(e.get("mapping_tar_column"));
			// Returns the source columns of candidate-key entries whose target is top level, in
			// entry order.
			if (tar != null && tar.indexOf('.') < 0 && e.getBoolean("candidate_key")) {
				list.add(D.s(e.get("mapping_src_column")));
			}
		}
		return list;
	}

	@Override
	public List<String> getEntryJudgeFields(String table_name) {
		List<String> list = getTargetJudgeFields().get(table_name);
		// Unknown entry names give an empty list.
		return list == null ? Collections.<String>emptyList() : Collections.unmodifiableList(list);
	}

	@Override
	public void saveTargetErrorLog(Throwable e, Map<String, Object> data_map) {
		DataCopyTask.saveErrorLog(this, e, null, data_map);
	}

	private DynamicObject publisher() {
		Object p = cfg("target_mq_publisher");
		return p instanceof DynamicObject ? (DynamicObject) p : null;
	}

	@Override
	public boolean targetToMQ() {
		// Counts as MQ output when either a single publisher is configured or a route entry names
		// a publisher.
		return publisher() != null || targetIsMQS();
	}

	@Override
	public boolean targetIsMQS() {
		List<DynamicObject> list = getPublisherQueueList();
		return list != null && !list.isEmpty();
	}

	@Override
	public DynamicObject getPublisherQueue() {
		return publisher();
	}

	@Override
	public List<DynamicObject> getPublisherQueueList() {
		// A schema whose entity type has no mq_route_entries returns null, and so does one where
		// no route names a publisher.
		if (schema.getDataEntityType().getProperties().get("mq_route_entries") == null) {
			return null;
		}
		List<DynamicObject> list = new ArrayList<DynamicObject>();
		for (DynamicObject e : schema.getDynamicObjectCollection("mq_route_entries")) {
			if (e.get("publisher") != null) {
				list.add(e);
			}
		}
		return list.isEmpty() ? null : list;
	}

	@Override
	public String getDataProducerDesc() {
		// Prefixes T: for a trigger run and M: for a schema run.
		return StringUtil.trim(trigger != null ? "T:" + trigger.getString("number") : "M:" + schema.getString("number"), 50);
	}

	@Override
	public String getTargetDataHandler() {
		return D.s(cfg("target_data_handler"));
	}

	@Override
	public synchronized Script getTargetDataScript() {
		if (!targetScriptLoaded) {
			String s = text(schema, "target_script");
			if (s != null) {
				// A script mentioning "_tars" is compiled with a "_tars" reference in its context,
				// which isBatchScript() later looks for; other scripts go through FixScriptUtil.
				if (s.contains("_tars")) {
					Map<String, Object> ctx = new HashMap<String, Object>();
					ctx.put("_tars", Reference.create("_tars"));
					targetScript = Script.compile(s, ctx);
				} else {
					targetScript = FixScriptUtil.compile(s, schema);
				}
			}
			targetScriptLoaded = true;
		}
		return targetScript;
	}

	private boolean isBatchScript() {
		Script s = getTargetDataScript();
		// A batch script needs a batch size above 1 and a "_tars" entry in the compiled program's
		// context.
		return getBatchSize() > 1 && s != null && s.getProgram().getContext().get("_tars") != null;
	}

	@Override
	public boolean isBatchMode() {
		// Batch mode requires a batch size other than 1, a table target or a batch script, and at
		// most one action, which TableAction must recognize. For example, a table target with
		// batch size 200 and no configured action gets the default _SAVE, and qualifies if
		// TableAction.find returns it.
		if (getBatchSize() == 1 || !(targetIsTable() || isBatchScript())) {
			return false;
		}
		List<String> actions = getTargetActions();
		return actions.size() <= 1 && (actions.isEmpty() || TableAction.find(actions.get(0)) != null);
	}

	@Override
	public boolean isRollbackOnError() {
		return mode == Mode.RequiresTransaction;
	}

	@Override
	public boolean isBreakOnError() {
		return mode == Mode.BreakOnError;
	}

	@Override
	public synchronized Map<String, Pair<Table, String>> getTargetEntryTables() {
		if (tarEntryTables == null) {
			Map<String, Pair<Table, String>> map = new LinkedHashMap<String, Pair<Table, String>>();
			// Only table targets have entry tables; other targets cache an empty map.
			if (targetIsTable()) {
				for (DynamicObject e : relations("entry_table", false)) {
					DynamicObject meta = MetaDataSchema.get(e.getLong("data_table_id"));
					map.put(e.getString("relation_alias"), new Pair<Table, String>(
							ConnectionManager.getTable(getTargetConnection(), meta.getString("table_name")), e.getString("master_ref_field")));
				}
			}
			tarEntryTables = map;
		}
		return tarEntryTables;
	}

	@Override
	public Table findTargetEntryTable(String entry_name) {
		Pair<Table, String> p = getTargetEntryTables().get(entry_name);
		return p == null ? null : p.getA();
	}

	@Override
	public String findTargetEntryPK(String[] entry_names) {
		// A single name that is a known entry table uses that table's key. Otherwise the path is
		// walked through nested entry types: ["a","b"] looks up b inside a's entry and returns its
		// primary key, or null when a step is not an entry.
		if (entry_names.length == 1) {
			Table t = findTargetEntryTable(entry_names[0]);
			if (t != null) {
				return t.getPrimaryKeyName();
			}
		}
		Map<String, DataType> props = getTargetProperties();
		DataType type = null;
		for (String name : entry_names) {
			type = props == null ? null : props.get(name);
			props = type instanceof EntryCollectionType ? ((EntryCollectionType) type).getProperties() : null;
		}
		return type instanceof EntryCollectionType ? ((EntryCollectionType) type).getPrimaryKey() : null;
	}

	@Override
	public boolean supportsBizBatchAction() {
		// Requires a batch size above 1, at most one action, a proxy user that is not a #{...}
		// expression, and support from the target connection's factory.
		return getBatchSize() > 1 && getTargetActions().size() <= 1 && !getProxyUserEvaluator().getValue()
				&& getTargetConnection().getFactory().supportsBizBatchAction(getTargetConnection());
	}

	@Override
	public synchronized Collection<String> getTargetFields(String entryName) {
		// All tables are collected on the first call, the root under "" and nested ones by dotted
		// path; an entry name not collected throws.
		if (targetFields == null) {
			targetFields = new HashMap<String, Set<String>>();
			collectFields("", SQLUtil.prepareTargetFields(schema));
		}
		Set<String> fields = targetFields.get(entryName == null ? "" : entryName);
		if (fields == null) {
			throw new IscBizException("没有设置数据表（" + (entryName == null ? getTargetTableName() : entryName) + "）的字段。");
		}
		return Collections.unmodifiableCollection(fields);
	}

	@SuppressWarnings("unchecked")
	private void collectFields(String table, Map<String, Object> fields) {
		// A nested map becomes its own table and is not listed in the parent set:
		// {"a":1,"e":{"x":1}} gives "" -> [a] and "e" -> [x].
		Set<String> set = new LinkedHashSet<String>();
		targetFields.put(table, set);
		for (Map.Entry<String, Object> e : fields.entrySet()) {
			if (e.getValue() instanceof Map) {
				collectFields(table.isEmpty() ? e.getKey() : table + "." + e.getKey(), (Map<String, Object>) e.getValue());
			} else {
				set.add(e.getKey());
			}
		}
	}

	private synchronized Pair<Evaluator, Boolean> getProxyUserEvaluator() {
		if (proxyUser == null) {
			// The config text is parsed once and cached for the life of this object.
			proxyUser = getProxyUser(D.s(cfg("proxy_user")));
		}
		return proxyUser;
	}

	@Override
	public String getProxyUser(Map<String, Object> data_map) {
		return evalProxyUser(this, getProxyUserEvaluator().getKey(), data_map);
	}

	@Override
	public List<String> getTargetActions() {
		List<String> actions = new ArrayList<String>();
		// Only action rows with a number count; a table target without any gets the default _SAVE.
		if (schema.getDataEntityType().getProperties().get("actions") != null) {
			for (DynamicObject e : schema.getDynamicObjectCollection("actions")) {
				String a = D.s(e.get("tar_action_number"));
				if (a != null) {
					actions.add(a);
				}
			}
		}
		if (actions.isEmpty() && targetIsTable()) {
			actions.add(TableAction._SAVE.name());
		}
		return actions;
	}

	@Override
	public Map<String, Object> getTargetActionParams() {
		Map<String, Object> params = new HashMap<String, Object>();
		if (schema.getDataEntityType().getProperties().get("actions") != null) {
			for (DynamicObject e : schema.getDynamicObjectCollection("actions")) {
				// Parameters are parsed as JSON and keyed by action number; rows lacking either
				// value are skipped.
				String p = D.s(e.get("tar_action_params"));
				if (D.s(e.get("tar_action_number")) != null && p != null) {
					params.put(e.getString("tar_action_number"), Json.toObject(p));
				}
			}
		}
		return params;
	}

	@Override
	public int getBatchSize() {
		// Goes through cfg(), so a nonzero trigger batch size overrides the schema's.
		return D.i(cfg("batch_size"));
	}

	// ---------- 转换 ----------

	@Override
	public Script getMappingScript() {
		String s = text(schema, "mapping_script");
		// Compiled anew on each call; null when no mapping script is set.
		return s == null ? null : FixScriptUtil.compile(s, schema);
	}

	@Override
	public Map<String, Object> getMappingScriptContext() {
		// Opens both connections if they are not yet open.
		Map<String, Object> ctx = new HashMap<String, Object>();
		ctx.put("params", filterParams);
		ctx.put("$src", getSourceConnection());
		ctx.put("$tar", getTargetConnection());
		return ctx;
	}

	@Override
	public synchronized Map<String, DataType> getTargetProperties() {
		if (tarProps == null) {
			tarProps = Util.getProperties(getTargetSchema());
		}
		return tarProps;
	}

	@Override
	public synchronized Map<String, DataType> getSourceProperties() {
		if (srcProps == null) {
			srcProps = Util.getProperties(getSourceSchema());
		}
		return srcProps;
	}

	@Override
	public DataType getTargetPropertyDataType(String[] paths) {
		// Walks the path through nested entry types; a missing step, or a step below a non-entry,
		// gives UNKNOWN_TYPE rather than null.
		Map<String, DataType> props = getTargetProperties();
		DataType type = null;
		for (String name : paths) {
			if (props == null) {
				return DataTypeUtil.UNKNOWN_TYPE;
			}
			type = props.get(name);
			props = type instanceof EntryCollectionType ? ((EntryCollectionType) type).getProperties() : null;
		}
		return type == null ? DataTypeUtil.UNKNOWN_TYPE : type;
	}

	// ---------- 代理用户 ----------

	public static Pair<Evaluator, Boolean> getProxyUser(String cfg) {
		// "#{creator}" gives an evaluator for "creator" flagged true; other text becomes a
		// constant flagged false, and null gives no evaluator.
		if (cfg == null) {
			return new Pair<Evaluator, Boolean>(null, false);
		}
		if (cfg.startsWith("#{") && cfg.endsWith("}")) {
			return new Pair<Evaluator, Boolean>(EvaluatorFactory.get(cfg.substring(2, cfg.length() - 1).trim(), null, null), true);
		}
		return new Pair<Evaluator, Boolean>(new ConstEvaluator(cfg), false);
	}

	public static String evalProxyUser(DataCopyTransformer p, Evaluator e, Map<String, Object> data) {
		if (e == null) {
			return null;
		}
		Object v = e.eval(p, data, null);
		// An array result yields its first element, or null when the array is empty.
		if (v instanceof Object[]) {
			Object[] a = (Object[]) v;
			v = a.length == 0 ? null : a[0];
		}
		return D.s(v);
	}

	@Override
	public String toString() {
		// Same text as getDataProducerDesc().
		return getDataProducerDesc();
	}
}
