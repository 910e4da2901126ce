/*
 * Buffers target rows for each thread and writes them to the target table in batches. Each write
 * adds a row to a thread-local list, and when the list reaches the batch size, or on commit, flush
 * runs. Flush first marks every row FAILED. It then splits the rows into inserts and updates,
 * either by querying existing key values (one judge field) or through the connection's classify
 * (several judge fields). Finally it runs the configured table action and stamps each row's
 * $action. Close requires an empty buffer, so commit or rollback must run before it.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.meta.DataCopyConsumer;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * <p>提供批量往目标端写数据的能力。</p>
 */
public class DataBatchWriter extends AbstractWriter {

	/**
	 * Key written into each row map to record its outcome as a SaveDataType.
	 */
	private static final String ACTION = "$action";
	
	/**
	 * Static, so one buffer per thread is shared by every DataBatchWriter instance running on that
	 * thread.
	 */
	private static final ThreadLocal<List<Map<String,Object>>> batch = new ThreadLocal<List<Map<String,Object>>>();
	
	private int batchSize;

	public DataBatchWriter(DataCopyConsumer param) {
		super(param);
		int batchSize = param.getBatchSize();
		// A non-positive configured size falls back to 500, and the result is capped at 3000: 0
		// gives 500, 200 gives 200, 5000 gives 3000.
		this.batchSize = Math.min(3000, batchSize<=0 ? 500 : batchSize);
		param.getCounter().setBatchSize(this.batchSize);
	}

	@Override
	public void write(Map<String, Object> o) {
		List<Map<String,Object>> batch = getBatch();
		batch.add(o);
		// Rows left below the threshold stay buffered until commit flushes them.
		if (batch.size()>=batchSize) {
			flush();
		}
	}
	
	private List<Map<String,Object>> getBatch() {
		List<Map<String,Object>> list = batch.get();
		if (list==null) {
			list = new ArrayList<Map<String,Object>>();
			batch.set(list);
		}
		return list;
	}
	
	private void flush() {
		List<Map<String,Object>> batch = getBatch();
		if (batch.size()==0) {
			return;
		}
		try {
			// Every row starts as FAILED, and only the insert, update or ignore paths overwrite
			// it, so a row that no action reaches keeps FAILED.
			presetFailed();
			prepare();
			List<Map<String, Object>> for_insert = new ArrayList<Map<String, Object>>();
			List<Map<String, Object>> for_update = new ArrayList<Map<String, Object>>();
			classifyTargets(for_insert, for_update);
			doBatchAction(for_insert, for_update);
		} catch (Throwable e) {
			setFailed(batch, e);
			// The finally block still clears the buffer, so a rollback after a failed flush finds
			// no rows left to log.
			throw e;
		} finally {
			batch.clear();
		}
	}

	private void doBatchAction(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		List<String> actions = param.getTargetActions();
		// Only the first configured action is used, and an empty list means _SAVE; a name that is
		// not a TableAction constant makes valueOf throw.
		String action = actions.isEmpty() ? "_SAVE" : actions.get(0);
		TableAction tableAction = TableAction.valueOf(action);
		switch (tableAction) {
		case _SAVE:
			batchInsert(for_insert);
			batchUpdate(for_update);
			break;
		// Insert-only mode: rows whose key already exists are left untouched and marked NOP.
		case _INSERT:
			batchInsert(for_insert);
			batchIgnore(for_update);
			break;
		case _UPDATE:
			batchUpdate(for_update);
			batchIgnore(for_insert);
			break;
		case _DELETE:
			throw new IscBizException("TODO："+tableAction);
		default:
			throw new IscBizException("不支持的类型："+tableAction);
		}
	}

	private void batchIgnore(List<Map<String, Object>> ignoreDataList) {
		if (!ignoreDataList.isEmpty()) {
			for (Map<String, Object> data : ignoreDataList) {
				data.put(ACTION, SaveDataType.NOP);
			}
		}
	}
	
	/**
	 * Writes the same fixed message into each row; the throwable's content is not recorded.
	 */
	static void setFailed(List<Map<String, Object>> batch, Throwable e) {
		String error = "批处理失败";
		for (Map<String, Object> item : batch) {
			item.put("$error_message", error);
		}
	}

	private void presetFailed() {
		List<Map<String, Object>> batch = getBatch();
		for (Map<String, Object> data : batch) {
			data.put(ACTION, SaveDataType.FAILED);
		}
	}

	/**
	 * The updatable columns are the configured target fields that exist in the table, minus the
	 * judge fields and primary keys. The key columns go only into the WHERE clause.
	 */
	private void batchUpdate(List<Map<String, Object>> for_update) {
		if (for_update.size()==0) {
			return;
		}
		Set<String> columns = new HashSet<String>();
		Table table = param.getTargetTable();
		for (String name : param.getTargetFields("")) {
			if (table.hasField(name)) {
				columns.add(name);
			}
		}
		columns.removeAll(param.getJudgeFields());// 移除候选键字段
		removePrimaryKeys(columns); // 移除主键字段
		if (columns.size()==0) {
			// 除候选键和主键外没有可更新的字段，忽略
			for (Map<String, Object> data : for_update) {
				data.put(ACTION, SaveDataType.NOP);
			}
			return;
		}
		// HashSet order is arbitrary, but the SQL and the parameter list are both built from this
		// one array, so the placeholders stay aligned with the values.
		String[] fields = columns.toArray(new String[columns.size()]);
		
		ConnectionWrapper cn = param.getTargetConnection();
		Table tar_table = param.getTargetTable();
		List<Column> judgeFields = getJudgeFields(tar_table);
		Column judgeField = tar_table.findField(param.getJudgeField());
		batchUpdate(cn, tar_table, for_update, fields, judgeFields, judgeField);
		for (Map<String, Object> data : for_update) {
			data.put(ACTION, SaveDataType.UPDATE);
		}
	}

	public static void batchUpdate(ConnectionWrapper cn, Table tar_table, Collection<? extends Map<String, Object>> for_update, String[] fields, List<Column> judgeFields, Column judgeField) {
		if (for_update.isEmpty()) {
			return;
		}
		// Example: fields [name, qty] and judge field code give "UPDATE t SET name=?,qty=? WHERE
		// code=?" with parameters name, qty, code in that order.
		String sql = prepareUpdateSQL(tar_table, judgeFields, judgeField, fields);
		List<Column> params = prepareParamFields(tar_table, judgeFields, judgeField, fields);
		List<List<Object>> batch = prepareBatchForUpdate(for_update, params);
		List<Integer> types = prepareParamTypes(params);
		cn.executeBatch(sql, batch, types);
	}

	private static List<Integer> prepareParamTypes(List<Column> params) {
		List<Integer> types = new ArrayList<Integer>(params.size());
		for (Column f : params) {
			types.add(f.getSqlType());
		}
		return types;
	}

	/**
	 * Builds one value list per row, in parameter order, reading each value through
	 * TableUtil.getValue.
	 */
	private static List<List<Object>> prepareBatchForUpdate(Collection<? extends Map<String, Object>> for_update, List<Column> params) {
		List<List<Object>> batch = new ArrayList<List<Object>>(for_update.size());
		for (Map<String, Object> data : for_update) {
			List<Object> row = new ArrayList<Object>(params.size());
			for (Column f : params) {
				Object value = TableUtil.getValue(data, f);
				row.add(value);
			}
			batch.add(row);
		}
		return batch;
	}

	private static List<Column> prepareParamFields(Table tar_table, List<Column> judgeFields, Column judgeField, String[] fields) {
		List<Column> params = new ArrayList<Column>(fields.length+judgeFields.size());
		for (int i=0; i<fields.length; i++) {
			Column f = tar_table.getField(fields[i]);
			params.add(f);
		}
		// A single judge field takes precedence over the list, the same way prepareUpdateSQL
		// chooses, so the parameters match the WHERE placeholders.
		if (judgeField!=null) {
			params.add(judgeField);
		} else {
			for (int i=0; i<judgeFields.size(); i++) {
				Column c = judgeFields.get(i);
				params.add(c);
			}
		}
		return params;
	}

	private static String prepareUpdateSQL(Table tar_table, List<Column> judgeFields, Column judgeField, String[] fields) {
		StringBuilder sql = new StringBuilder();
		sql.append("UPDATE ").append(tar_table.getQuotedName()).append(" SET ");
		for (int i=0; i<fields.length; i++) {
			String name = fields[i];
			Column c = tar_table.getField(name);
			if (i>0) {
				sql.append(',');
			}
			sql.append(c.getBinding()).append("=?");
		}
		sql.append(" WHERE ");
		if (judgeField!=null) {
			sql.append(judgeField.getBinding()).append("=?");
		} else {
			// Several candidate keys are ANDed, giving one placeholder per key column.
			for (int i=0; i<judgeFields.size(); i++) {
				if (i>0) {
					sql.append(" and ");
				}
				sql.append(judgeFields.get(i).getBinding()).append("=?");
			}
		}
		return sql.toString();
	}
	
	/**
	 * Drops every primary-key column from the set, matched by column name.
	 */
	private void removePrimaryKeys(Set<String> columns) {
		Table table = param.getTargetTable();
		for (int i=0; i<table.getFieldCount(); i++) {
			Column c = table.getField(i);
			if (c.isPrimaryKey()) {
				columns.remove(c.getName());
			}
		}
	}
	
	private void batchInsert(List<Map<String, Object>> for_insert) {
		if (for_insert.size()==0) {
			return;
		}
		Table tar_table = param.getTargetTable();
		ConnectionWrapper cn = param.getTargetConnection();
		batchInsert(cn, tar_table, for_insert);
		for (Map<String, Object> data : for_insert) {
			data.put(ACTION, SaveDataType.INSERT);
		}
	}

	/**
	 * Strict mode and its column list are decided from the first row only, and every row in the
	 * batch is inserted with those same columns.
	 */
	public static void batchInsert(ConnectionWrapper cn, Table tar_table, List<? extends Map<String, Object>> for_insert) {
		if (for_insert.isEmpty()) {
			return;
		}
		Map<String,Object> firstRow = for_insert.get(0);
		if (TableUtil.useStrict(firstRow)) {
			List<String> fields = TableUtil.selectFields(tar_table, firstRow);
			insertWithFields(cn, tar_table, for_insert, fields);
		} else {
			insertWithAllFields(cn, tar_table, for_insert);
		}
	}

	/**
	 * Binds every table column, in table order, for each row.
	 */
	private static void insertWithAllFields(ConnectionWrapper cn, Table tar_table, List<? extends Map<String, Object>> for_insert) {
		String sql = TableUtil.prepareInsertSQL(tar_table);
		List<Column> params = new ArrayList<Column>(tar_table.getFieldCount());
		List<Integer> types = new ArrayList<Integer>(tar_table.getFieldCount());
		for (int i = 0; i < tar_table.getFieldCount(); i++) {
			Column f = tar_table.getField(i);
			params.add(f);
			types.add(f.getSqlType());
		}
		List<List<Object>> batch = new ArrayList<List<Object>>(for_insert.size());
		for (Map<String, Object> data : for_insert) {
			List<Object> row = new ArrayList<Object>(params.size());
			for (Column f : params) {
				Object value = TableUtil.getValue(data, f);
				row.add(value);
			}
			batch.add(row);
		}
		cn.executeBatch(sql, batch, types);
	}
	
	/**
	 * Binds only the chosen columns, in the order of the fields list.
	 */
	private static void insertWithFields(ConnectionWrapper cn, Table tar_table, List<? extends Map<String, Object>> for_insert, List<String> fields) {
		String sql = TableUtil.prepareInsertSQL(tar_table, fields);
		List<Column> params = new ArrayList<Column>(tar_table.getFieldCount());
		List<Integer> types = new ArrayList<Integer>(tar_table.getFieldCount());
		for (String name : fields) {
			Column f = tar_table.getField(name);
			params.add(f);
			types.add(f.getSqlType());
		}
		List<List<Object>> batch = new ArrayList<List<Object>>(for_insert.size());
		for (Map<String, Object> data : for_insert) {
			List<Object> row = new ArrayList<Object>(params.size());
			for (Column f : params) {
				Object value = TableUtil.getValue(data, f);
				row.add(value);
			}
			batch.add(row);
		}
		cn.executeBatch(sql, batch, types);
	}

	/**
	 * With one judge field, existence is checked by a query here; otherwise the connection
	 * classifies the buffered rows against the judge-field columns.
	 */
	private void classifyTargets(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		if (param.getJudgeField()!=null) {
			handleOneKey(for_insert, for_update);
		} else {
			handleMultiKey(for_insert, for_update);
		}
	}

	private void handleMultiKey(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		Table table = param.getTargetTable();
		List<Column> fields = getJudgeFields(table);
		List<Map<String,Object>> batch = getBatch();
		ConnectionWrapper cn = param.getTargetConnection();
		cn.classify(table, batch, fields, for_insert, for_update);
	}

	private List<Column> getJudgeFields(Table table) {
		ArrayList<Column> fields =new ArrayList<Column>();
		for (String name : param.getJudgeFields()) {
			Column field = table.getField(name);
			if (field!=null) {
				fields.add(field);
			} else {
				throw new IscBizException("候选键字段（"+name+"）在数据表（"+table+"）中不存在！");
			}
		}
		return fields;
	}

	/**
	 * Every key found in the target removes its row from the mapping and sends it to update.
	 * Whatever is left in the mapping becomes an insert.
	 */
	private void handleOneKey(List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		Table tar_table = param.getTargetTable();
		String key_field = param.getJudgeField();
		Column key_column = tar_table.getField(key_field);
		Map<Object,Map<String,Object>> id_mapping = constructKeyMapping(key_field, key_column);

		ObjectReader<DataRow> reader = queryExistsKeys(id_mapping, tar_table, key_column);
		try {
			DataRow item = reader.read();
			while (item!=null) {
				// Removing the key means a key value returned twice is added to the update list
				// only once, and values that are not in the batch are ignored.
				Map<String,Object> data = id_mapping.remove(item.getValue(0));
				if (data!=null) {
					for_update.add(data);
				}
				item = reader.read();
			}
			// 目标表中不存在的键值对应的数据需要新增
			for_insert.addAll(id_mapping.values());
		} finally {
			reader.close();
		}
	}

	private ObjectReader<DataRow> queryExistsKeys(Map<Object,Map<String,Object>> id_mapping, Table tar_table, Column key_column) {
		List<Integer> types = new ArrayList<Integer>();
		// Values are bound in keySet order, and every placeholder type is the key column's type,
		// so the order of values and types cannot mismatch.
		List<Object> values = new ArrayList<Object>(id_mapping.keySet());
		String sql = generateJudgeSQL(tar_table, key_column, id_mapping, types);
		ObjectReader<DataRow> reader = param.getTargetConnection().executeQuery(sql, values, types);
		return reader;
	}

	private Map<Object, Map<String, Object>> constructKeyMapping(String key_field, Column key_column) {
		List<Map<String,Object>> batch = getBatch();
		Map<Object,Map<String,Object>> id_mapping = new HashMap<Object,Map<String,Object>>(batch.size());
		for (Map<String, Object> data : batch) {
			Object value = data.get(key_field);
			// Keys are narrowed to the column type so they compare equal to the values the query
			// returns; two rows with the same narrowed key abort the flush.
			Object dup = id_mapping.put(key_column.narrow(value), data);
			if (dup!=null) {
				throw new IscBizException("根据字段（"+key_field+"）对目标数据进行唯一性检查，发现其中存在重复值，请修改方案中选择的候选键字段。");
			}
		}
		return id_mapping;
	}

	private String generateJudgeSQL(Table tar_table, Column key_column, Map<Object, Map<String, Object>> id_mapping, List<Integer> types) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ");
		sb.append(key_column.getBinding());
		sb.append(" from ");
		sb.append(tar_table.getQuotedName());
		sb.append(" where ");
		sb.append(key_column.getBinding());
		sb.append(" in ( ");
		// One placeholder per distinct key, so the whole batch, up to 3000 keys, goes into a
		// single IN list.
		for (int i=0; i<id_mapping.size(); i++) {
			if (i>0) sb.append(',');
			types.add(key_column.getSqlType());
			sb.append(" ? ");
		}
		sb.append(')');
		String sql = sb.toString();
		return sql;
	}
	
	@Override
	protected void innerClose() {
		List<Map<String, Object>> batch = getBatch();
		if (batch.size()>0) {
			throw new IscBizException("关闭前必须调用 commit 或 rollback。");
		}
	}

	@Override
	public void commit() {
		flush();
		commitTransaction();
	}

	@Override
	public boolean rollback(Throwable error) {
		List<Map<String,Object>> batch = getBatch();
		for (Map<String, Object> tar : batch) {
			param.saveTargetErrorLog(error, tar);
		}
		batch.clear();
		return super.rollback(error);
	}

	
}
