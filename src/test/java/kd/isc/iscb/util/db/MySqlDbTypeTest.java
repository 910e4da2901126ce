/*
 * Checks MySqlDbType against a local MySQL-protocol server: the SQL it generates to test whether a
 * table has any row, and the column type text it builds from Table metadata. The type text is
 * checked by using it to create a second table and comparing the two tables' SQL types column by
 * column. Both tables are dropped before and after each test, so each test starts with no leftover
 * tables.
 */
package kd.isc.iscb.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.isc.iscb.util.db.type.MySqlDbType;

/** MySqlDbType's top-1 (LIMIT) test SQL and column types against MariaDB iscb_test. */
public class MySqlDbTypeTest {

	private Connection cn;
	/**
	 * One instance serves both tests; it supplies the quote character, which the expected SQL
	 * shows to be a backtick, as well as the SQL and DDL text.
	 */
	private final DbType type = new MySqlDbType();

	@Before
	public void setUp() throws Exception {
		cn = DriverManager.getConnection("jdbc:mysql://localhost:3306/iscb_test", "root", "");
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t_isc_dbtype_copy");
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t_isc_dbtype_test");
		DbUtil.executeUpdate(cn, "CREATE TABLE t_isc_dbtype_test (fid BIGINT PRIMARY KEY, fname VARCHAR(40), famount DECIMAL(12,3), fcreated DATETIME, ftext LONGTEXT)");
	}

	@After
	public void tearDown() {
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t_isc_dbtype_copy");
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t_isc_dbtype_test");
		DbUtil.close(cn);
	}

	@Test
	public void emptyTableTest() {
		Table t = new Table(cn, "t_isc_dbtype_test", type.getQuotChar());
		String sql = type.emtpyTableTestSQL(t);
		// LIMIT 1 caps the check at one row, so on the empty table executeRow gives null.
		assertEquals("SELECT 1 FROM `t_isc_dbtype_test` LIMIT 1", sql);
		assertNull(DbUtil.executeRow(cn, sql));
		for (int i = 0; i < 3; i++)
			DbUtil.executeUpdate(cn, "INSERT INTO t_isc_dbtype_test (fid, fname) VALUES (?, ?)", Arrays.asList(i, "n" + i), Arrays.asList(Types.BIGINT, Types.VARCHAR));
		// Three rows are present, but LIMIT 1 still returns exactly one.
		assertEquals(1, DbUtil.executeList(cn, sql, null, null).size());
	}

	@Test
	public void copyTableWithColumnTypes() {
		Table t = new Table(cn, "t_isc_dbtype_test", type.getQuotChar());
		// The type text keeps the declared length, precision and scale that Table read from the
		// metadata.
		assertEquals("VARCHAR(40)", type.getDataType(t.getField("fname")));
		assertEquals("DECIMAL(12,3)", type.getDataType(t.getField("famount")));
		StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(type.qualifyTableName("t_isc_dbtype_copy")).append(" (");
		// Joins, in field order, each column's quoted real name with its type text, separated by
		// ", ".
		for (int i = 0; i < t.getFieldCount(); i++)
			ddl.append(i > 0 ? ", " : "").append(type.qualifyColumnName(t.getField(i).getRealName())).append(' ').append(type.getDataType(t.getField(i)));
		DbUtil.executeUpdate(cn, ddl.append(')').toString());
		Table copy = new Table(cn, "t_isc_dbtype_copy", type.getQuotChar());
		assertEquals(t.getFieldCount(), copy.getFieldCount());
		// Comparing by position depends on getField(i) following the column order in both tables.
		for (int i = 0; i < t.getFieldCount(); i++)
			assertEquals(t.getField(i).getSqlType(), copy.getField(i).getSqlType());
		// The copy has no rows; this only checks that counting it succeeds and returns a value.
		assertNotNull(DbUtil.executeCount(cn, "SELECT COUNT(*) FROM `t_isc_dbtype_copy`", null, null));
	}
}
