/*
 * Creates a five-column table and a view of it in the host database, which the PostgreSQL link
 * also points at. It registers two link records, one for PostgreSQL and one for a local MySQL
 * database. The test reads the table definition over the PostgreSQL link and checks that getTables
 * leaves out the view. It then builds MySQL CREATE TABLE DDL column by column from the target
 * DbType and checks the new table's field count, size, scale and emptiness. tearDown drops the
 * view before its table, drops the MySQL copy over its link and deletes the link records by number
 * prefix.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.Column;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.ObjectReader;

/** Database copy support of JDBC links: getTables lists the source tables, getDatabaseType writes the target DDL. */
public class DatabaseCopySupportTest {
	private static final String TABLE = "dbcopysupporttest_t";
	/**
	 * Link ids shared by setUp, the test and tearDown.
	 */
	private static long pg, my;

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.boot();
		// Dropped first, so a table left by an earlier run does not make the CREATE fail.
		TestHost.update("DROP TABLE IF EXISTS " + TABLE);
		// varchar(40) and numeric(12,3) supply the size 40 and scale 3 that the MySQL copy is
		// checked for.
		TestHost.update("CREATE TABLE " + TABLE + " (fid bigint PRIMARY KEY, fname varchar(40), fqty numeric(12,3), fdate timestamp, fok boolean)");
		TestHost.update("CREATE OR REPLACE VIEW " + TABLE + "_v AS SELECT fid FROM " + TABLE);
		pg = link("PostgreSQL", "5432", "postgres");
		my = link("mysql", "3306", "root");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestHost.update("DROP VIEW IF EXISTS " + TABLE + "_v");
		TestHost.update("DROP TABLE IF EXISTS " + TABLE);
		// The MySQL copy exists only in that database, so it is dropped over the link rather than
		// with TestHost.
		try (JdbcConnectionWrapper cn = open(my)) {
			cn.executeUpdate("DROP TABLE IF EXISTS " + TABLE, Collections.emptyList(), null);
		}
		// Localized rows go first because the subselect finds them through the main link table.
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid IN (SELECT fid FROM t_isc_database_link WHERE fnumber LIKE 'DatabaseCopySupportTest%')");
		TestHost.update("DELETE FROM t_isc_database_link WHERE fnumber LIKE 'DatabaseCopySupportTest%'");
	}

	private static long link(String type, String port, String user) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		o.set("number", "DatabaseCopySupportTest_" + type);
		o.set("name", "DatabaseCopySupportTest " + type);
		o.set("database_type", type);
		o.set("state", "S");
		o.set("server_ip", "localhost");
		o.set("server_port", port);
		o.set("user", user);
		// MySQL uses the database iscb_test, and PostgreSQL uses the host database where the table
		// was created.
		o.set("sql_database", "mysql".equals(type) ? "iscb_test" : TestHost.DB);
		o.set("current_account", RequestContext.get().getAccountId());
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o.getLong("id");
	}

	private static JdbcConnectionWrapper open(long id) {
		// The license flag is pushed only around getConnection and popped in finally, so it is
		// undone even when opening throws; the caller closes the connection.
		ConnectionManager.pushResLicense(true);
		try {
			return (JdbcConnectionWrapper) ConnectionManager.getConnection(id);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Test
	public void copyTableDefinitionFromPostgresToMysql() throws Exception {
		Table src;
		try (JdbcConnectionWrapper cn = open(pg)) {
			JdbcConnectionFactory f = (JdbcConnectionFactory) cn.getFactory();
			assertTrue(f.getTables(cn).contains(TABLE));
			assertTrue(!f.getTables(cn).contains(TABLE + "_v")); // views are not copied
			src = ConnectionManager.getTable(cn, TABLE);
			// PostgreSQL quotes table names with double quotes.
			assertEquals("\"" + TABLE + "\"", f.getDatabaseType().qualifyTableName(TABLE));
		}
		try (JdbcConnectionWrapper cn = open(my)) {
			DbType t = ((JdbcConnectionFactory) cn.getFactory()).getDatabaseType();
			// Every name is qualified by the MySQL DbType, and each column's type comes from
			// getDataType applied to the PostgreSQL Column, so fname keeps length 40 and fqty
			// keeps scale 3.
			StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(t.qualifyTableName(TABLE)).append(" (");
			for (int i = 0; i < src.getFieldCount(); i++) {
				Column c = src.getField(i);
				// The separator is written before every column except the first.
				ddl.append(i > 0 ? ", " : "").append(t.qualifyColumnName(c.getName())).append(' ').append(t.getDataType(c));
			}
			cn.executeUpdate(ddl.append(')').toString(), Collections.emptyList(), null);
			Table tar = ConnectionManager.getTable(cn, TABLE);
			assertTrue(((JdbcConnectionFactory) cn.getFactory()).getTables(cn).contains(TABLE));
			assertEquals(src.getFieldCount(), tar.getFieldCount());
			assertEquals(40, tar.getField("fname").getSize());
			assertEquals(3, tar.getField("fqty").getScale());
			// A null first read from the DbType's emtpyTableTestSQL probe means the new table
			// holds no rows.
			try (ObjectReader<DataRow> r = cn.executeQuery(t.emtpyTableTestSQL(tar), Collections.emptyList(), Collections.emptyList())) {
				assertEquals(null, r.read());
			}
		}
	}
}
