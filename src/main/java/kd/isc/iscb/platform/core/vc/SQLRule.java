/*
 * Converts one string parameter by running the configured text as a sequence of small statements
 * against database connections. The constructor splits the text into statements. `cast` seeds a
 * shared variable map with "param", runs the statements in order, and reads the variable "result".
 * Each statement is a declare (create or retype a variable), a use (switch connection), a select
 * (store each labeled column as a variable holding every row) or a // comment. Variables feed
 * later SQL either as bound parameters `#{name}` or as inlined text `<%name%>`.
 */
package kd.isc.iscb.platform.core.vc;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.connector.self.SelfConnectionFactory;
import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.Triple;

class SQLRule extends AbstractValueConversionRule {

	/**
	 * The text is split on every ';', with no regard to quotes, so each element is one statement
	 * in run order.
	 */
	private String[] sqls;

	SQLRule(DynamicObject cfg, ConnectionWrapper src, ConnectionWrapper tar) {
		super(cfg, src, tar);

		// "sql_tag" wins over "sql"; with neither present, construction fails.
		String s = D.s(cfg.get("sql_tag"));
		if (s == null)
			s = D.s(cfg.get("sql"));
		if (s == null)
			throw new NullPointerException("SQL规则（" + cfg.get("number") + "）没有SQL语句。");
		this.sqls = s.split(";");
	}

	@Override
	public Object cast(String param) {
		// Each variable maps to its data type, its java.sql.Types code and a list of values,
		// because a select can give a variable many rows.
		Map<String, Triple<DataType, Integer, List<Object>>> ctx = new HashMap<String, Triple<DataType, Integer, List<Object>>>();
		// "param" is bound as a VARCHAR string with exactly one value, so statements can reference
		// `#{param}`.
		ctx.put("param", new Triple<DataType, Integer, List<Object>>(DataTypeUtil.ANSI_STRING_TYPE, Types.VARCHAR, Collections.<Object> singletonList(param)));
		// Statements run on the source connection until a "use" returns another one, and each
		// statement's returned connection carries into the next.
		ConnectionWrapper cn = getSourceConnection();
		for (String sql : sqls) {
			cn = execute(cn, sql.trim(), ctx);
			// A null connection means a select found no rows. The remaining statements are
			// skipped, and the result is whatever "result" holds at that point.
			if (cn == null)
				break;
		}
		return getResult(param, ctx);
	}

	private Object getResult(String param, Map<String, Triple<DataType, Integer, List<Object>>> ctx) {
		Triple<DataType, Integer, List<Object>> result = ctx.get("result");
		if (result == null)
			return null;

		List<Object> values = result.getC();
		// Zero values give null and one value gives that value. Two or more, e.g. a result column
		// over two rows, raise an error that names the rule, the parameter and the values.
		switch (values.size()) {
			case 0:
				return null;
			case 1:
				return values.get(0);
			default:
				String message = "规则（" + super.getRuleConfig().get("number") + "）返回了多个结果。参数：" + param + "；结果：" + values;
				throw new IscBizException(message);
		}
	}

	private ConnectionWrapper execute(ConnectionWrapper cn, String sql, Map<String, Triple<DataType, Integer, List<Object>>> ctx) {
		// Keywords are case-sensitive and need a trailing space. Only select accepts both lower
		// and upper case, so "Select x" throws UnsupportedOperationException.
		if (sql.startsWith("declare ")) {
			return executeDeclare(cn, sql, ctx);
		} else if (sql.startsWith("use ")) {
			return executeUse(sql);
		} else if (sql.startsWith("select ") || sql.startsWith("SELECT ")) {
			return executeSelect(cn, sql, ctx);
		} else if (sql.startsWith("//")) {
			return executeComment(cn, sql, ctx);
		} else {
			throw new UnsupportedOperationException(sql);
		}
	}

	private ConnectionWrapper executeComment(ConnectionWrapper cn, String sql, Map<String, Triple<DataType, Integer, List<Object>>> ctx) {
		// The text up to the first newline is dropped and the rest is dispatched again, so a
		// comment may precede a real statement in the same chunk. With no newline, the whole chunk
		// is a comment and the connection is unchanged.
		int i = sql.indexOf('\n');
		if (i > 0)
			return execute(cn, sql.substring(i + 1).trim(), ctx);
		else
			return cn;
	}

	private ConnectionWrapper executeSelect(ConnectionWrapper cn, String sql, Map<String, Triple<DataType, Integer, List<Object>>> ctx) {
		List<Object> values = new ArrayList<Object>();
		List<Integer> types = new ArrayList<Integer>();

		// Values and types are appended in placeholder order, so they line up with the '?'
		// positions.
		sql = replaceVarPlaceholder(sql, ctx, values, types);

		Pair<ResultSet, Statement> p = cn.executeQuery2(sql, values, types);
		ResultSet rs = p.getA();
		try {
			// Only the first row is tested here; getValues consumes it and all following rows with
			// its do-while.
			if (rs.next()) {
				getValues(sql, ctx, rs);
				return cn;
			} else
				return null;
		} catch (SQLException e) {
			throw DatabaseError.RESULT_SET_READ_FAILURE.wrap(e);
		} finally {
			// The statement and result set are closed on every path, including the no-row one.
			DbUtil.close(p.getB(), rs);
		}
	}

	private String replaceVarPlaceholder(String sql, Map<String, Triple<DataType, Integer, List<Object>>> ctx, List<Object> values, List<Integer> types) {
		for (Map.Entry<String, Triple<DataType, Integer, List<Object>>> e : ctx.entrySet()) {
			sql = replaceAsParam(sql, values, types, e);
			sql = replaceAsLiteral(sql, e);
		}
		// A leftover `#{` means a reference to a variable not in the map, so the statement is
		// rejected.
		if (sql.contains("#{"))
			throw new IllegalArgumentException("SQL中存在某些变量引用无法替换，SQL：" + sql);

		return sql;
	}

	private String replaceAsLiteral(String sql, Map.Entry<String, Triple<DataType, Integer, List<Object>>> e) {
		Triple<DataType, Integer, List<Object>> t = e.getValue();

		// Values are joined with ", " as raw text without quoting. For example, values 1 and 2
		// become "1, 2", usable in `IN (<%ids%>)`.
		StringBuilder placeHoder = new StringBuilder();
		for (Object value : t.getC()) {
			if (value == null) {
				throw new IscBizException("变量（" + e.getKey() + "）的值中存在空值，不可作为查询条件！");
			}
			if (placeHoder.length() > 0)
				placeHoder.append(", ");
			placeHoder.append(value);
		}

		String key = "<%" + e.getKey() + "%>";
		for (int i = sql.indexOf(key); i > 0; i = sql.indexOf(key)) {
			sql = sql.substring(0, i) + placeHoder + sql.substring(i + key.length());
		}
		return sql;
	}

	private String replaceAsParam(String sql, List<Object> values, List<Integer> types, Map.Entry<String, Triple<DataType, Integer, List<Object>>> e) {
		String key = "#{" + e.getKey() + "}";
		// Each occurrence gets its own '?' markers and appends its values again, so `#{x}` used
		// twice binds x's values twice.
		for (int i = sql.indexOf(key); i > 0; i = sql.indexOf(key)) {
			String placeHolder = prepareParamPlaceHolder(values, types, e);
			sql = sql.substring(0, i) + placeHolder + sql.substring(i + key.length());
		}
		return sql;
	}

	/**
	 * One '?' is made per value, so a variable with three values yields "?, ?, ?" and adds three
	 * types and three converted values. Null values are rejected.
	 */
	private String prepareParamPlaceHolder(List<Object> values, List<Integer> types, Map.Entry<String, Triple<DataType, Integer, List<Object>>> e) {
		Triple<DataType, Integer, List<Object>> t = e.getValue();

		StringBuilder placeHolder = new StringBuilder();
		for (Object value : t.getC()) {
			if (value == null) {
				throw new IscBizException("变量（" + e.getKey() + "）的值中存在空值，不可作为查询条件！");
			}
			if (placeHolder.length() > 0)
				placeHolder.append(", ");
			placeHolder.append('?');

			int type = t.getB();
			// NVARCHAR variables are bound as VARCHAR.
			if (type == Types.NVARCHAR)
				type = Types.VARCHAR;
			types.add(type);

			values.add(t.getA().forSave(value));
		}

		return placeHolder.toString();
	}

	/**
	 * In the first pass each lowercased column label becomes a variable with an empty list,
	 * replacing earlier values. It keeps an existing variable's declared type, otherwise it takes
	 * the type from column metadata. The second pass reads every row from the current one on and
	 * appends non-null values narrowed to that type. A column whose cells are all null therefore
	 * ends empty, and a "result" column like that makes cast return null.
	 */
	private void getValues(String sql, Map<String, Triple<DataType, Integer, List<Object>>> ctx, ResultSet rs) throws SQLException {
		ResultSetMetaData meta = rs.getMetaData();
		for (int i = 1; i <= meta.getColumnCount(); i++) {
			String columnLabel = meta.getColumnLabel(i);
			if (columnLabel == null)
				throw new IscBizException("SQL中第 " + i + " 列未命名！SQL:" + sql);

			columnLabel = columnLabel.toLowerCase();

			Triple<DataType, Integer, List<Object>> t = ctx.get(columnLabel);
			int sqlType;
			DataType dataType;
			if (t == null) {
				sqlType = meta.getColumnType(i);
				dataType = DataTypeUtil.getDataType(sqlType);
			} else {
				sqlType = t.getB();
				dataType = t.getA();
			}

			ctx.put(columnLabel, new Triple<DataType, Integer, List<Object>>(dataType, sqlType, new ArrayList<Object>()));
		}
		do {
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				String columnLabel = meta.getColumnLabel(i).toLowerCase();
				Triple<DataType, Integer, List<Object>> t = ctx.get(columnLabel);
				DataType dataType = t.getA();

				Object value = DbUtil.read(rs, i);
				if (value != null)
					t.getC().add(dataType.narrow(value));
			}
		} while (rs.next());
	}

	/**
	 * The statement must match exactly after trimming. "$src" and "$tar" return the rule's own
	 * connections, while "$this" builds a new wrapper over SelfConnection on each use.
	 */
	private ConnectionWrapper executeUse(String sql) {
		if ("use $src".equals(sql))
			return getSourceConnection();
		else if ("use $tar".equals(sql))
			return getTargetConnection();
		else if ("use $this".equals(sql))
			return new JdbcConnectionWrapper(new SelfConnection(), new SelfConnectionFactory(), null);
		else
			throw new IllegalArgumentException("非法SQL：" + sql);
	}

	/**
	 * The syntax is "declare <name> <type>": the name is the text between the first and last
	 * space, and the type follows the last space. For example, "declare result varchar" gives var
	 * "result" and type "varchar". Redeclaring narrows the existing values to the new type, and a
	 * new variable starts empty. A later select keeps this type for a matching column.
	 */
	private ConnectionWrapper executeDeclare(ConnectionWrapper cn, String sql, Map<String, Triple<DataType, Integer, List<Object>>> ctx) {
		int i = sql.indexOf(' ');
		int j = sql.lastIndexOf(' ');
		String var = sql.substring(i + 1, j).trim();
		String type = sql.substring(j + 1).trim();

		DataType data_type = DataTypeUtil.getDataType(type);
		int sql_type = DataTypeUtil.getSqlType(type);

		List<Object> values;
		Triple<DataType, Integer, List<Object>> t = ctx.get(var);
		if (t == null) {
			values = new ArrayList<Object>(1);
		} else {
			values = new ArrayList<Object>(1);
			for (Object value : t.getC()) {
				values.add(data_type.narrow(value));
			}
		}
		ctx.put(var, new Triple<DataType, Integer, List<Object>>(data_type, sql_type, values));
		return cn;
	}

	@Override
	public boolean useDbCache() {
		DynamicObject cfg = getRuleConfig();
		return D.x(cfg.getString("iscached"));
	}

	@Override
	public boolean useRedisCache() {
		return this.useDbCache();
	}

}
