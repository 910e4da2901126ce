// Stand-in for the host platform's API (kd.bos): turns a JDBC result set into a value (DB.query).
package kd.bos.db;

import java.sql.ResultSet;

public interface ResultSetHandler<T> {
	T handle(ResultSet rs) throws Exception;
}
