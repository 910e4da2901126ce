/*
 * Database error messages. The connection failure is an E whose #{0} is an argument supplied by
 * the caller. The metadata, query, result-set and transaction entries are X wrappers that fill
 * #{0} from the cause.
 */
package kd.isc.iscb.util.err;

public interface DatabaseError extends ResourceBundle {
	E CONNECTION_FAILURE = new E("数据库（#{0}）连接失败。", DatabaseError.class);
	X META_QUERY_FAILURE = new X("查询数据库元数据失败，原因是：#{0}", DatabaseError.class);
	X RESULT_SET_READ_FAILURE = new X("读取查询结果失败，原因是：#{0}", DatabaseError.class);
	X SQL_QUERY_FAILURE = new X("执行SQL查询失败，原因是：#{0}", DatabaseError.class);
	X TRANS_COMMIT_FAILURE = new X("事务提交失败，原因是：#{0}", DatabaseError.class);
	X TRANS_MODE_FAILURE = new X("设置事务模式失败，原因是：#{0}", DatabaseError.class);
	X TRANS_ROLLBACK_FAILURE = new X("事务回滚失败，原因是：#{0}", DatabaseError.class);
}
