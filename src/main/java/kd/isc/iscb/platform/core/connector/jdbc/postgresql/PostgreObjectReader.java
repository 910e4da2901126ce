/*
 * Reads rows of a PostgreSQL table as maps through a connection of its own. The constructor opens
 * a connection with auto-commit off and builds the WHERE and ORDER BY clauses once. It then runs a
 * count(*) with that filter to fix getTotalCount. The first read() builds a SELECT of the required
 * columns with the same clauses and opens the data query. close() releases the query reader and
 * the connection.
 */
package kd.isc.iscb.platform.core.connector.jdbc.postgresql;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Schema;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.StringUtil;

import org.postgresql.ds.PGSimpleDataSource;

public class PostgreObjectReader implements ObjectReader<Map<String, Object>>{
	private String entity;
	private int totalCount;
	private Map<String, Object> requires;
	private Schema table;
	/**
	 * Set by count() and reused by getReadSql, so the read query filters exactly as the count did.
	 */
	private String filter;
	private String orderBy;
	private ObjectReader<DataRow> reader;
	private Connection impl;
	private List<Map<String, Object>> qFilters;
	
	PostgreObjectReader(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> qFilters,List<Map<String, String>> orderBys){
		this.entity=entity;
		this.table=cn.getTable(entity);
		this.qFilters = qFilters;
		this.requires=requires;
		// The connection is opened here, before count() runs, because count() queries through
		// impl; it stays open until close().
		this.impl=getConnection(cn.getConfig());
		// Must come after table and impl are assigned, since count() builds clauses from table and
		// queries through impl.
		this.totalCount = count(entity, qFilters, orderBys);
	}
	
	private Connection getConnection(DynamicObject cfg) {
		String user = cfg.getString("user");
		String password = cfg.getString("password");
		int port = cfg.getInt("server_port");
		String server = cfg.getString("server_ip");
		String database = cfg.getString("sql_database");
		String url = "jdbc:postgresql://" + server + ":" + port + "/" + database;
		PGSimpleDataSource ods = new PGSimpleDataSource();
		ods.setUrl(url);
		ods.setUser(user);
		ods.setLoginTimeout(30);
		ods.setPassword(password);
		Connection connection = null;
		try {
			connection = ods.getConnection();
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new IscBizException("获取数据库连接失败!", e);
		}
		return connection;
	}

	private int count(String entity, List<Map<String, Object>> filterList, List<Map<String, String>> sortList) {
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		String select="count(*)";
		filter = PostgreUtil.createFilter(table, types, values, filterList);
		orderBy = PostgreUtil.createOrderBy(table, sortList);
		String sql=getSqlStr(select,filter,entity);
		long totalCount = DbUtil.executeCount(impl, sql, values, types);
		// Counts above Integer.MAX_VALUE are rejected instead of being cut short by the int cast;
		// a count of zero or below returns 0.
		if (totalCount > Integer.MAX_VALUE) {
			throw new IscBizException("行数太多（" + totalCount + "），不支持数据集成！");
		} else if (totalCount > 0) {
			return (int) totalCount;
		}
		return 0;
	}
	
	private String getSqlStr (String select, String filter, String tableName) {
		StringBuilder sb = new StringBuilder();
		sb.append("select ").append(select);
		sb.append(" from ").append(tableName);
		// An empty filter produces no WHERE clause.
		if(filter.length()>0){
			sb.append(" where ");
			sb.append(filter);
		}
		return sb.toString();
	}
	
	@Override
	public int getTotalCount() {
		return totalCount;
	}

	@Override
	public Map<String, Object> read() {
		// The data query runs lazily on the first read, so creating a reader only costs the count.
		if (reader == null) {
			getReader();
		}
		return (Map) reader.read();
	}
	
	private void getReader() {
		String sql = getReadSql();
		List<Object> values = new ArrayList<>();
		List<Integer> types = new ArrayList<>();
		// Only the parameter lists are wanted here. The returned clause text is dropped in favour
		// of the one saved by count(), so both calls must produce their placeholders in the same
		// order.
		PostgreUtil.createFilter(table, types, values, qFilters);
		reader = DbUtil.executeQuery(impl, sql, values, types, 100);
	}

	private String getReadSql() {
		// The column list is the keys of requires, joined in the map's iteration order and
		// inserted as written.
		String select = String.join(",", requires.keySet());
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT ");
		sb.append(select);
		sb.append(" FROM ");
		sb.append(entity);
		if(!StringUtil.isEmpty(filter)) {
			sb.append(" where ");
			sb.append(filter);
		}
		if(!StringUtil.isEmpty(orderBy)) {
			sb.append(" ORDER BY ").append(orderBy);
		}
		return sb.toString();
	}

	@Override
	public void close() {
		DbUtil.close(reader);
		DbUtil.close(impl);
	}
}
