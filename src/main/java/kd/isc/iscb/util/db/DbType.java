package kd.isc.iscb.util.db;

import java.sql.Connection;
import java.sql.SQLException;

/** The SQL dialect of a database type (used when copying tables between databases). */
public interface DbType {

	/** the column type as written in CREATE TABLE, e.g. "VARCHAR(50)" */
	String getDataType(Column c);

	String qualifyTableName(String tableName);

	String qualifyColumnName(String columnName);

	char getQuotChar();

	/** a query returning a row when the table has at least one row */
	String emtpyTableTestSQL(Table table);

	/** prepares a source connection for streaming a large result set */
	default void setBigQuery(Connection src) throws SQLException {
		src.setAutoCommit(false);
	}

	default void unsetBigQuery(Connection src) throws SQLException {
		src.rollback();
		src.setAutoCommit(true);
	}
}
