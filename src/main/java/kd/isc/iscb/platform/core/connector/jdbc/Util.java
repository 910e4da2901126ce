package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;

public class Util {
	private static final int MAX_PARAMS_COUNT = 1000;// SqlServer默认是2100;Oracle是1000。选小一点的安全。
														// 防止一个UNION的SQL无限长，每MAX_PARAMS_COUNT个参数做一次处理

	/**
	 * 将传入列表里面的行做分类。如果记录已在对应表中存在，就归为更新类；否则归为插入类。 <li>
	 *  1.将传入的列表按照分块大小分段 </li> <li>
	 *  2.分段的列表通过判断字段条件查询出数据库已有的数据 </li> <li>
	 *  3.使用已存在数据对原列表以删除数据中判断的值进行比较分类为更新和插入数据。 </li>
	 * 
	 * @param cn
	 *            SQL数据库连接
	 * @param table
	 *            表
	 * @param rows
	 *            输入要分类的行
	 * @param judgeFields
	 *            指定是否存在的字段列表
	 * @param for_insert
	 *            插入的行
	 * @param for_update
	 *            更新的行
	 */
	public static void classify(Connection cn, Table table, List<Map<String, Object>> rows, List<Column> judgeFields,
			List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		// Empty input leaves both output lists untouched and runs no query.
		if (rows.isEmpty()) {
			return;
		}
		int totalCount = rows.size();
		// Needs 1 to 1000 judge fields. Example: 3 fields give a step of 333, so one block binds
		// at most 999 parameters.
		int step = MAX_PARAMS_COUNT / judgeFields.size();// 按照查询的参数个数进行分块
		for (int i = 0; i < totalCount; i += step) {
			int from = i;
			int to = Math.min(totalCount, (i + step));
			// The block is a view backed by rows, so rows must not change size while classifying.
			List<Map<String, Object>> block = rows.subList(from, to);// 获取小的数据块
			classifyBlock(cn, table, block, judgeFields, for_insert, for_update);// 判断块中的数据，并分进更新或插入列表
		}
	}

	/**
	 * 按照数据块分类数据，判断数据库里面是否存在筛选字段对应的行。如果存在就分为更新类，否则是插入类。
	 * 
	 * @param cn
	 *            数据库连接
	 * @param table
	 *            将要操作的表
	 * @param block
	 *            获取的数据块
	 * @param judgeFields
	 *            指定判断是否存在的字段列表
	 * @param for_insert
	 *            插入的数据行
	 * @param for_update
	 *            更新的数据行
	 */
	private static void classifyBlock(Connection cn, Table table, List<Map<String, Object>> block, List<Column> judgeFields, List<Map<String, Object>> for_insert, List<Map<String, Object>> for_update) {
		List<Object> values = new ArrayList<>(MAX_PARAMS_COUNT);
		List<Integer> types = new ArrayList<>(MAX_PARAMS_COUNT);
		// Keys are 1-based positions within one block and restart for every block, because each
		// block runs its own query.
		Map<Integer, Map<String, Object>> indexes = new HashMap<>(MAX_PARAMS_COUNT);
		StringBuilder sql = generateBlockSQL(table, block, judgeFields, values, types, indexes);
		List<DataRow> rs = DbUtil.executeList(cn, sql.toString(), values, types);
		selectRowsForUpdate(rs, for_update, indexes);
		// Rows matched by the query were already removed, so what remains is new. This order
		// follows HashMap iteration, which the map does not promise to be input order.
		for_insert.addAll(indexes.values());// 存在记录的分类到更新，未分类的为插入
	}

	/**
	 * 通过查询数据库返回的结果和传入的行分类数据
	 * 
	 * @param rs
	 *            查询的返回结果
	 * @param for_update
	 *            更新的数据行
	 * @param indexes
	 *            传入的要分类的数据
	 */
	private static void selectRowsForUpdate(List<DataRow> rs, List<Map<String, Object>> for_update, Map<Integer, Map<String, Object>> indexes) {
		for (DataRow item : rs) {
			// Column 0 is the IDX literal. If several table rows match one input row, remove
			// returns null after the first, so the input row is added to for_update only once.
			int index = D.i(item.getValue(0));
			Map<String, Object> row = indexes.remove(index);
			if (row != null) {
				for_update.add(row);
			}
		}
	}

	/**
	 * 拼接sql字符串，查询目标表中已存在相应数据的行的序号
	 * 
	 * SELECT 1 AS IDX FROM T WHERE A =? AND B =? <br/>
	 * UNION ALL <br/>
	 * SELECT 2 AS IDX FROM T WHERE A =? AND B =?
	 * 
	 * @param table
	 *            表
	 * @param block
	 *            数据块
	 * @param judgeFields
	 *            判断字段列表
	 * @param values
	 *            参数值
	 * @param types
	 *            参数类型
	 * @param indexes
	 *            序号与数据行的对应
	 * @return 拼接好的sql
	 */
	private static StringBuilder generateBlockSQL(Table table, List<Map<String, Object>> block, List<Column> judgeFields, List<Object> values, List<Integer> types, Map<Integer, Map<String, Object>> indexes) {
		StringBuilder sql = new StringBuilder();
		int index = 0;
		boolean first = true;
		String quotedName = table.getQuotedName();
		String realTableName = getRealTableName(quotedName);
		for (Map<String, Object> row : block) {
			index++;
			// This key must equal the IDX literal written into the same SELECT, or matches cannot
			// be mapped back.
			indexes.put(index, row);// 序号 = 目标表中数据
			if (!first) {
				sql.append(" UNION ALL \r\n");
			}
			sql.append("SELECT ").append(index).append(" AS IDX");
			// 第一个使用完整表名，后续使用不带@后缀的表名
			sql.append(" FROM ");
			appendTableName(sql, first, quotedName, realTableName);
			sql.append(" WHERE ");
			generateWhere(sql, row, judgeFields, values, types);// 添加条件
			first = false;
		}
		return sql;
	}

	/**
	 * 根据是否第一个拼接表名
	 * 
	 * @param sql
	 *            要拼写的sql字符串
	 * @param first
	 *            是第一个连接
	 * @param quotedName
	 *            表名
	 * @param realTableName
	 *            不带@后缀的表名
	 */
	private static void appendTableName(StringBuilder sql, boolean first, String quotedName, String realTableName) {
		if (first) {
			sql.append(quotedName);
		} else {
			sql.append(realTableName);
		}
	}

	/**
	 * 生成where子句
	 * 
	 * @param sql
	 *            要拼写的sql字符串
	 * @param row
	 *            数据行
	 * @param judgeFields
	 *            判断字段列表
	 * @param values
	 *            参数值
	 * @param types
	 *            参数类型
	 */
	private static void generateWhere(StringBuilder sql, Map<String, Object> row, List<Column> judgeFields, List<Object> values, List<Integer> types) {
		for (int i = 0; i < judgeFields.size(); i++) {
			if (i > 0) {
				sql.append(" AND ");
			}
			Column field = judgeFields.get(i);
			// Types and values are appended in the same order as the "?" placeholders and must
			// stay aligned with them.
			types.add(field.getSqlType());
			sql.append(field.getBinding()).append(" =? ");
			Object outerValue = row.get(field.getName());
			DataType type = field.getDataType();
			// The incoming value is narrowed to the column's type before conversion, so the bound
			// value matches the column's SQL type.
			values.add(type.forSave(type.narrow(outerValue)));
		}
	}

	private static String getRealTableName(String quotedName) {
		String realTableName;
		int atPos = quotedName.indexOf('@');
		// Only an '@' after the first character splits the name. Example: "T@x" becomes "T", while
		// "@x" is kept whole.
		if (atPos > 0) {
			realTableName = quotedName.substring(0, atPos);
		} else {
			realTableName = quotedName;
		}
		return realTableName;
	}

}
