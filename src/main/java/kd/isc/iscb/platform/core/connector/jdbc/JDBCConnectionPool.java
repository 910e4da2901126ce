/*
 * Keeps returned JDBC connections in a FIFO idle list, each stamped with the time it was recycled.
 * getConnection takes idle connections from the head and runs testSQL on each, closing any that
 * fail, and opens a new one from the DataSource when none pass. Whatever it returns is wrapped in
 * a JDBCConnectionProxy that holds this pool. recycle appends a connection to the tail. As a
 * scheduled task, run closes connections that have been idle for more than 60000 ms and then
 * resubmits itself with 30. The list is only touched inside synchronized methods, while validation
 * runs outside the lock.
 */
package kd.isc.iscb.platform.core.connector.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;

import javax.sql.DataSource;

import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.misc.Pair;

public class JDBCConnectionPool implements Task {
	private DataSource ds;
	/**
	 * Ordered by recycle time, oldest first, because recycle always appends at the tail.
	 */
	private LinkedList<Pair<Connection, Long>> notUsedConnections;
	private String id;
	private String testSQL;

	JDBCConnectionPool(String key, DataSource ds, String testSQL) {
		this.ds = ds;
		this.id = key;
		this.testSQL = testSQL;
		notUsedConnections = new LinkedList<Pair<Connection, Long>>();

	}
	
	
	private boolean checkConnectionValid(Connection conn) {
		boolean valid = true;
        // Any Throwable, not only SQLException, marks the connection invalid and closes it, so the
        // caller never sees it again.
        try (Statement st = conn.createStatement()) {
            st.execute(testSQL);
        } catch (Throwable ex) {
        	valid = false;
        	DbUtil.close(conn,false);
        }
		
		return valid;
	}

	public Connection getConnection() throws SQLException {
		Pair<Connection, Long> pair;  
		// Keeps pulling idle connections until one passes the test or the list is empty; failed
		// ones are already closed by checkConnectionValid.
		while( (pair = this.getPooledConnection()) != null ) {
			boolean isValid = checkConnectionValid(pair.getA());
			if(isValid) {
				return new JDBCConnectionProxy(pair.getA(), this);
			}
		}
		Connection connection = ds.getConnection();
		return new JDBCConnectionProxy(connection, this);
	}
	
	
	private synchronized Pair<Connection, Long> getPooledConnection(){
		if(this.notUsedConnections.isEmpty()) {
			return null;
		}
		return this.notUsedConnections.removeFirst();
	}

	/**
	 * 回收连接
	 * */
	public synchronized void recycle(Connection connection) {
		if (connection == null) {
			throw new IllegalArgumentException("回收的连接为空");
		}
		Pair<Connection, Long> pair = new Pair<Connection, Long>(connection, System.currentTimeMillis());
		notUsedConnections.addLast(pair);
	}

	/**
	 * 取出空闲超过一分钟的最早连接，没有则返回null
	 */
	private synchronized Connection takeTimeoutConnection() {
		if(notUsedConnections.isEmpty()) {
			return null;
		}
		Pair<Connection, Long> p = notUsedConnections.getFirst();
		// Only the head is checked. Since the list is ordered by recycle time, if the head has not
		// expired, none has. For example, a connection recycled at 0 is taken at 61000 because
		// 61000 - 0 > 60000.
		if( ( System.currentTimeMillis() - p.getValue() > 1000*60 ) ) {
			return notUsedConnections.removeFirst().getKey();
		}
		return null;
	}



	@Override
	public void run() {
		// Drains every expired connection, oldest first, and stops at the first one that is still
		// fresh or when the list is empty.
		while(true) {
			Connection cn = takeTimeoutConnection();
			if(cn == null) {
				break;
			}
			DbUtil.close(cn, true);
		}
		
		// Resubmitting keeps the cleanup running for as long as the pool exists.
		ScheduleManager.submit(this, 30);
	}

	@Override
	public String getId() {
		return id;
	}
}
