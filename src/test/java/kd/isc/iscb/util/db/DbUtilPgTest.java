/*
 * Runs DbUtil, Table, TableUtil and GetIndexInfo against a live PostgreSQL connection. Before
 * every test, setUp drops and recreates t_isc_dbutil_test, with five columns matching the five
 * entries of TYPES and one two-column index; tearDown drops the table and closes the connection.
 * The tests cover how values of other Java types are bound to given SQL types and how rows are
 * read back, streaming a larger result in fetches, column and index metadata, and saves that
 * locate a row by a judge column instead of its key. Each test sees only the rows it inserts
 * itself.
 */
package kd.isc.iscb.util.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.connector.server.e.GetIndexInfo;
import kd.isc.iscb.util.io.ObjectReader;

/** DbUtil, Table and TableUtil against the PostgreSQL test database iscb_test. */
public class DbUtilPgTest {

	/**
	 * The types follow the column order of the table (fid, fname, famount, fcreated, fdata), so
	 * the i-th value passed to insert is bound with the i-th type here.
	 */
	private static final List<Integer> TYPES = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.DECIMAL, Types.TIMESTAMP, Types.CLOB);
	private Connection cn;

	@Before
	public void setUp() throws Exception {
		// Dropping before creating keeps a table left behind by an aborted run from making CREATE
		// TABLE fail.
		cn = DriverManager.getConnection(kd.isc.iscb.platform.core.TestHost.URL, "postgres", "");
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t_isc_dbutil_test");
		DbUtil.executeUpdate(cn, "CREATE TABLE t_isc_dbutil_test (fid BIGINT PRIMARY KEY, fname VARCHAR(50) NOT NULL, famount NUMERIC(10,2), fcreated TIMESTAMP, fdata TEXT)");
		// This index is the one tableMetadata reads back through GetIndexInfo, with its columns in
		// this order.
		DbUtil.executeUpdate(cn, "CREATE INDEX idx_isc_dbutil_test_name ON t_isc_dbutil_test (fname, fcreated)");
	}

	@After
	public void tearDown() {
		// This needs an open connection, which is why streamWithExecuteQuery reopens cn after
		// closing it.
		DbUtil.executeUpdate(cn, "DROP TABLE IF EXISTS t_isc_dbutil_test");
		DbUtil.close(cn);
	}

	/**
	 * Expects exactly five values in column order, because the statement has five placeholders and
	 * TYPES has five entries.
	 */
	private void insert(Object... values) {
		DbUtil.executeUpdate(cn, "INSERT INTO t_isc_dbutil_test VALUES (?,?,?,?,?)", Arrays.asList(values), TYPES);
	}

	@Test
	public void typedParamsAndRows() {
		// values of other Java types are converted to the given SQL types; null goes in as NULL
		insert("1", "a", "12.5", new java.util.Date(1000000L), null);
		// The batch mixes Java types on purpose: an Integer and a text timestamp go into the
		// second row, and an Integer key with two nulls goes into the third, all bound through
		// TYPES.
		DbUtil.executeBatch(cn, "INSERT INTO t_isc_dbutil_test VALUES (?,?,?,?,?)",
				Arrays.asList(Arrays.<Object> asList(2L, "b", 3, "2024-01-02 03:04:05", "x"), Arrays.<Object> asList(3, "c", null, null, "y")), TYPES);
		// The quoted alias keeps the label upper case, which lets the two lookups below show that
		// DataRow finds a column whatever the case of the name.
		List<DataRow> rows = DbUtil.executeList(cn, "SELECT fid, fname AS \"FNAME\", famount, fcreated, fdata FROM t_isc_dbutil_test WHERE fid > ? ORDER BY fid",
				Collections.singletonList(0), Collections.singletonList(Types.BIGINT));
		assertEquals(3, rows.size());
		DataRow r = rows.get(0);
		// The string "1" bound as BIGINT comes back from the driver as a Long.
		assertEquals(Long.valueOf(1), r.get("fid"));
		assertEquals("a", r.get("fname"));
		assertEquals("a", r.get("FNAME"));
		// NUMERIC(10,2) stores "12.5" with scale 2, and BigDecimal.equals compares scale, so the
		// expected value must be written as 12.50.
		assertEquals(new BigDecimal("12.50"), r.get("famount"));
		// A java.util.Date of 1,000,000 ms is stored as TIMESTAMP and read back as a Timestamp
		// with the same milliseconds.
		assertEquals(new Timestamp(1000000L), r.get("fcreated"));
		assertNull(r.get("fdata"));
		// getValue is zero-based, so index 1 is fname.
		assertEquals("a", r.getValue(1));
		assertEquals(Timestamp.valueOf("2024-01-02 03:04:05"), rows.get(1).get("fcreated"));
		assertNull(rows.get(2).get("famount"));
		// No row has fid 9, so executeRow gives null rather than throwing.
		assertNull(DbUtil.executeRow(cn, "SELECT * FROM t_isc_dbutil_test WHERE fid = ?", Collections.singletonList(9), Collections.singletonList(Types.BIGINT)));
		// Both null parameter and type lists are accepted when the SQL has no placeholders.
		assertEquals(3L, DbUtil.executeCount(cn, "SELECT COUNT(*) FROM t_isc_dbutil_test", null, null));
		// executeScalar gives the first column of the first row; the text "2" is bound as BIGINT
		// to match fid 2.
		assertEquals("b", DbUtil.executeScalar(cn, "SELECT fname FROM t_isc_dbutil_test WHERE fid = ?", Collections.singletonList("2"), Collections.singletonList(Types.BIGINT)));
	}

	@Test
	public void streamWithExecuteQuery() throws Exception {
		// 250 rows at a fetch size of 50 take five fetches, so the reader has to cross fetch
		// boundaries.
		for (int i = 1; i <= 250; i++)
			insert(i, "n" + i, i, null, null);
		cn.setAutoCommit(false); // PostgreSQL streams with a fetch size only inside a transaction
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, "SELECT fid FROM t_isc_dbutil_test ORDER BY fid", null, null, 50);
		long sum = 0;
		int n = 0;
		try {
			for (DataRow row = reader.read(); row != null; row = reader.read()) {
				sum += (Long) row.get("fid");
				n++;
			}
			// Once the rows are exhausted, one more read still gives null instead of failing.
			assertNull(reader.read());
		} finally {
			DbUtil.close(reader);
		}
		assertEquals(250, n);
		// The keys run from 1 to 250, so their sum is 250 * 251 / 2 = 31375.
		assertEquals(250 * 251 / 2, sum);
		// The connection left in manual-commit mode is closed and replaced by a fresh one, which
		// JDBC opens with auto-commit on, so tearDown's DROP TABLE takes effect.
		DbUtil.close(cn, false);
		cn = DriverManager.getConnection(kd.isc.iscb.platform.core.TestHost.URL, "postgres", "");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void tableMetadata() {
		// The upper-case name resolves to the name the database stores in lower case, and the
		// quote character given here is the one used by getQuotedName and getBinding.
		Table t = new Table(cn, "T_ISC_DBUTIL_TEST", '"');
		assertEquals("t_isc_dbutil_test", t.getName());
		assertEquals("\"t_isc_dbutil_test\"", t.getQuotedName());
		assertEquals(5, t.getFieldCount());
		assertEquals("fid", t.getPrimaryKeyName());
		assertTrue(t.getPrimaryKey().isPrimaryKey());
		// getField finds a column regardless of the case of the name.
		Column name = t.getField("FNAME");
		assertEquals(Types.VARCHAR, name.getSqlType());
		assertFalse(name.isNullable());
		assertEquals("\"fname\"", name.getBinding());
		// The column declared NUMERIC reports Types.NUMERIC, even though TYPES binds it as
		// DECIMAL; getField(int) counts from zero.
		assertEquals(Types.NUMERIC, t.getField(2).getSqlType());
		assertNull(t.findField("nothing"));

		// The result maps each index name to a map holding its "columns" in index order and a
		// "unique" flag; the primary-key index uses PostgreSQL's default name, table name plus
		// _pkey.
		Map<String, Object> indexes = GetIndexInfo.get(cn, "t_isc_dbutil_test");
		Map<String, Object> idx = (Map<String, Object>) indexes.get("idx_isc_dbutil_test_name");
		assertEquals(Arrays.asList("fname", "fcreated"), idx.get("columns"));
		assertEquals(Boolean.FALSE, idx.get("unique"));
		assertEquals(Boolean.TRUE, ((Map<String, Object>) indexes.get("t_isc_dbutil_test_pkey")).get("unique"));
	}

	@Test
	public void saveByJudgeField() {
		Table t = new Table(cn, "t_isc_dbutil_test", ' ');
		// The single entry names fname as the column used to find an existing row, so the later
		// maps can omit fid.
		Map<String, List<String>> judge = Collections.singletonMap("$", Collections.singletonList("fname"));
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("fid", 7);
		data.put("fname", "k");
		data.put("famount", "1.5");
		// No row has fname "k" yet, so the save inserts and reports the new id as the string "7";
		// the action is passed as a list of names here, while the later calls pass the enum.
		Response r = TableUtil.doAction(cn, data, t, null, judge, Collections.singletonList(TableAction._SAVE.name()));
		assertEquals(SaveDataType.INSERT, r.getType());
		assertEquals("7", r.getId());

		Map<String, Object> update = new HashMap<String, Object>();
		update.put("fname", "k");
		update.put("famount", 2);
		// Without fid, the row is found through fname "k", updated, and reported with id 7.
		r = TableUtil.doAction(cn, update, t, null, judge, TableAction._SAVE);
		assertEquals(SaveDataType.UPDATE, r.getType());
		assertEquals("7", r.getId());
		assertEquals(new BigDecimal("2.00"), DbUtil.executeScalar(cn, "SELECT famount FROM t_isc_dbutil_test WHERE fid = 7"));

		// The delete finds the row by the same judge column; the update after it then finds
		// nothing and reports NOP.
		assertEquals(SaveDataType.DELETE, TableUtil.doAction(cn, update, t, null, judge, TableAction._DELETE).getType());
		assertEquals(SaveDataType.NOP, TableUtil.doAction(cn, update, t, null, judge, TableAction._UPDATE).getType());
	}
}
