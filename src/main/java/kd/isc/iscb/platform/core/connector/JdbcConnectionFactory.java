/*
 * Contract for factories that open JDBC connection wrappers from a connector config and read
 * table, index and key metadata through them.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Index;
import kd.isc.iscb.util.db.Table;

public interface JdbcConnectionFactory extends ConnectionFactory {

	JdbcConnectionWrapper create(DynamicObject cfg);

	char getQuot();

	String topSQL(JdbcConnectionWrapper cn, String sql, int top);

	boolean supportsTransaction();

	Map<String, Object> getTableInfo(JdbcConnectionWrapper cn, String catalog);

	Table getTable(JdbcConnectionWrapper cn, String name);

	Map<String, Index> getIndexInfo(JdbcConnectionWrapper cn, String catalog);

	void classify(JdbcConnectionWrapper cn, Table table, List<Map<String, Object>> tableInfo, List<Column> columns, List<Map<String, Object>> indexes,
			List<Map<String, Object>> keys);

	/**
	 * Database copy is optional: implementations that support it override getTables and
	 * getDatabaseType, otherwise both throw UnsupportedOperationException.
	 */
	default List<String> getTables(ConnectionWrapper cn) {
		throw new UnsupportedOperationException("不支持数据库复制。");
	}

	default DbType getDatabaseType() {
		throw new UnsupportedOperationException("不支持数据库复制。");
	}
}
