/*
 * Unpacks the argument array of a SQL script function into a connection, the SQL text, a parameter
 * list and an optional list of java.sql.Types codes. The constructor throws IscBizException, with
 * the function name in the message, when the first two arguments are unusable.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.db.DataTypeUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/** Reads the arguments (connection, sql, parameters, types) of the SQL script functions. */
final class SqlArgs {

	final Connection cn;
	final String sql;
	final List<?> params;
	final List<Integer> types;

	SqlArgs(String fn, Object[] args) {
		if (args.length < 2 || !(args[0] instanceof Connection) || D.s(args[1]) == null)
			throw new IscBizException(fn + "(cn, sql[, params[, types]])：第一个参数必须是数据库连接，第二个参数是SQL。");
		cn = (Connection) args[0];
		sql = D.s(args[1]);
		params = args.length > 2 ? list(args[2]) : Collections.emptyList();
		// When no fourth argument is given, types is null rather than an empty list, and
		// DbUtil.setParams binds every parameter by its Java type when types is null.
		types = args.length > 3 ? types(list(args[3])) : null;
	}

	/**
	 * Accepts any shape of argument: null gives an empty list, a List is returned as is, an array
	 * is wrapped, and any other value becomes a one-element list, so a lone 5 becomes [5].
	 */
	static List<?> list(Object o) {
		if (o == null)
			return Collections.emptyList();
		if (o instanceof List)
			return (List<?>) o;
		if (o instanceof Object[])
			return Arrays.asList((Object[]) o);
		return Collections.singletonList(o);
	}

	/** type codes or type names ("varchar", "bigint", ...) to java.sql.Types codes */
	static List<Integer> types(List<?> list) {
		List<Integer> types = new ArrayList<Integer>(list.size());
		for (Object t : list)
			types.add(t instanceof Number ? ((Number) t).intValue() : DataTypeUtil.getSqlType(D.s(t)));
		return types;
	}
}
