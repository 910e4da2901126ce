/*
 * Creates the same three-column table in the host database and, over plain JDBC, in a local MySQL
 * database, then registers a link record for each and drives both through ConnectionManager. The
 * tests cover connection checks and the refusal of a link stamped with another account. They cover
 * a registered connection type whose factory class is used, the error text of a failed connection,
 * and reads and writes. Those include metadata, per-row and batch saves matched by fcode, filtered
 * and sorted queries, and the split of rows into inserts and updates. The tables are created once
 * per class, so tests that add extra keys delete them in finally.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/** PostgreSQL and MySQL links: made through ConnectionManager, tested, read (metadata, rows) and written (insert/update by key). */
public class JdbcLinkTest {
	private static final String TABLE = "jdbclinktest_t";
	/**
	 * Used with DriverManager directly, to create and drop the MySQL table outside the link
	 * records.
	 */
	private static final String MYSQL = "jdbc:mysql://localhost:3306/iscb_test";
	private static long pg, my;

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.boot();
		TestHost.update("DROP TABLE IF EXISTS " + TABLE);
		// fid is the primary key, and fcode is the field the saves match stored rows on.
		TestHost.update("CREATE TABLE " + TABLE + " (fid int PRIMARY KEY, fname varchar(50), fcode varchar(20))");
		try (Connection cn = DriverManager.getConnection(MYSQL, "root", ""); Statement st = cn.createStatement()) {
			st.execute("DROP TABLE IF EXISTS " + TABLE);
			st.execute("CREATE TABLE " + TABLE + " (fid int PRIMARY KEY, fname varchar(50), fcode varchar(20))");
		}
		// Both links carry the running account, so they pass the account check that the refusal
		// test exercises.
		pg = link("PostgreSQL", "5432", "postgres", RequestContext.get().getAccountId());
		my = link("mysql", "3306", "root", RequestContext.get().getAccountId());
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestHost.update("DROP TABLE IF EXISTS " + TABLE);
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid IN (SELECT fid FROM t_isc_database_link WHERE fnumber LIKE 'JdbcLinkTest%')");
		TestHost.update("DELETE FROM t_isc_database_link WHERE fnumber LIKE 'JdbcLinkTest%'");
		TestHost.update("DELETE FROM t_iscb_connection_type_l WHERE fid IN (SELECT fid FROM t_iscb_connection_type WHERE fnumber LIKE 'JdbcLinkTest%')");
		TestHost.update("DELETE FROM t_iscb_connection_type WHERE fnumber LIKE 'JdbcLinkTest%'");
		// Runs after the type records are deleted, so the refreshed environment no longer holds
		// the type registered by registeredTypeUsesItsFactoryClass.
		DatabaseType.resetEnvironment();
		try (Connection cn = DriverManager.getConnection(MYSQL, "root", ""); Statement st = cn.createStatement()) {
			st.execute("DROP TABLE IF EXISTS " + TABLE);
		}
	}

	private static long link(String type, String port, String user, String account) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		// Type, port and account make each number in this class distinct, such as
		// JdbcLinkTest_PostgreSQL_1_ followed by the account for the failing link, and all of them
		// share the JdbcLinkTest prefix that tearDown deletes by.
		o.set("number", "JdbcLinkTest_" + type + "_" + port + "_" + account);
		o.set("name", "JdbcLinkTest " + type);
		o.set("database_type", type);
		o.set("state", "S");
		o.set("server_ip", "localhost");
		o.set("server_port", port);
		o.set("user", user);
		// The database is chosen by port, so the registered type on 3306 also gets iscb_test.
		o.set("sql_database", "3306".equals(port) ? "iscb_test" : TestHost.DB);
		o.set("current_account", account); // stamped by the form on save
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o.getLong("id");
	}

	private static JdbcConnectionWrapper open(long id) {
		// The license flag is pushed only for the duration of getConnection and always popped,
		// even when opening throws.
		ConnectionManager.pushResLicense(true);
		try {
			return (JdbcConnectionWrapper) ConnectionManager.getConnection(id);
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Test
	public void testLinks() {
		// Each check must return normally; any exception fails the test.
		ConnectionManager.test(pg);
		ConnectionManager.test(my);
	}

	@Test
	public void linkOfAnotherAccountIsRefusedAndFirstUseStampsAccount() throws Exception {
		// A link stamped with an account other than the running one.
		long other = link("PostgreSQL", "5432", "postgres", "other-account");
		try {
			// The open must throw IscBizException; close runs only if it wrongly succeeds.
			open(other).close();
			fail("a link set in another account was opened");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("不是在当前环境设置的"));
		}
		// With a null account the link opens, and that first open writes the running account into
		// fcurrent_account_id.
		long fresh = link("PostgreSQL", "5432", "postgres", null);
		open(fresh).close();
		assertEquals(RequestContext.get().getAccountId(),
				TestHost.query("SELECT fcurrent_account_id FROM t_isc_database_link WHERE fid = ?", fresh).get(0).get("fcurrent_account_id"));
	}

	@Test
	public void registeredTypeUsesItsFactoryClass() {
		DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
		type.set("number", "JdbcLinkTest_type");
		type.set("name", "JdbcLinkTest type");
		type.set("factory_class", "kd.isc.iscb.platform.core.connector.jdbc.MySqlConnectionFactory");
		SaveServiceHelper.save(new DynamicObject[] { type });
		DatabaseType.resetEnvironment(); // the connection type list's "refresh environment"
		// The link's database_type is the registered type's number, which selects that type's
		// factory class.
		long id = link("JdbcLinkTest_type", "3306", "root", RequestContext.get().getAccountId());
		ConnectionManager.test(id);
		try (JdbcConnectionWrapper cn = open(id)) {
			assertTrue(cn.getFactory() instanceof kd.isc.iscb.platform.core.connector.jdbc.MySqlConnectionFactory);
		}
	}

	@Test
	public void failureNamesTheLink() {
		// Nothing is expected to listen on port 1, and the error must contain this link's number
		// prefix JdbcLinkTest_PostgreSQL_1_.
		long bad = link("PostgreSQL", "1", "postgres", RequestContext.get().getAccountId());
		try {
			open(bad).close();
			fail("connected to port 1");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("JdbcLinkTest_PostgreSQL_1_"));
			assertTrue(e.getMessage(), e.getMessage().contains("提示：上述异常由“"));
		}
	}

	@Test
	public void postgresMetadataQueryAndSave() throws Exception {
		// On PostgreSQL the meta list marks the table ENTITY; on MySQL, below, it marks it TABLE.
		check(pg, MetaType.ENTITY);
		try (JdbcConnectionWrapper cn = open(pg)) {
			// PostgreSQL tables are entities: batch save classifies by key, query reads them back
			List<Map<String, Object>> batch = new ArrayList<>();
			// After check, keys 1 (a2, K1) and 2 (b, K2) are stored, so row 3 (K3) has no match
			// and is an INSERT, while row 1 (K1) is an UPDATE; responses follow input order.
			batch.add(row(3, "c"));
			batch.add(row(1, "a-batch"));
			List<Response> rs = cn.getFactory().doBatchBizAction(cn, TABLE, batch, "fid", judge(), "_SAVE", null);
			assertEquals(SaveDataType.INSERT, rs.get(0).getType());
			assertEquals(SaveDataType.UPDATE, rs.get(1).getType());
			// one row at a time (a service flow's action): _UPDATE of a missing key does nothing, _DELETE removes by key
			ConnectionFactory f = cn.getFactory();
			// Key 9, with code K9, matches nothing, so _UPDATE returns NOP and adds no row.
			assertEquals(SaveDataType.NOP, f.doBizAction(cn, TABLE, row(9, "x"), judge(), Arrays.asList("_UPDATE"), null).getType());
			// Row 2 is matched by code K2 and removed, leaving keys 1 and 3.
			assertEquals(SaveDataType.DELETE, f.doBizAction(cn, TABLE, row(2, "b"), judge(), Arrays.asList("_DELETE"), null).getType());
			// requires names fid and fname as the columns to read.
			Map<String, Object> requires = new HashMap<>();
			requires.put("fid", 1);
			requires.put("fname", 1);
			Map<String, Object> filter = new HashMap<>();
			filter.put("filter_column", "fid");
			filter.put("filter_compare", ">=");
			filter.put("filter_value", "1");
			Map<String, String> order = new HashMap<>();
			order.put("sort_field", "fid");
			order.put("sort_mode", "desc");
			// The filter fid >= 1 over keys 1 and 3, sorted descending, gives two rows: 3 (c),
			// then 1 (a-batch).
			ObjectReader<Map<String, Object>> r = ConnectionManager.query(cn, TABLE, requires, Collections.singletonList(filter), Collections.singletonList(order));
			try {
				assertEquals(2, r.getTotalCount());
				assertEquals("c", r.read().get("fname"));
				assertEquals("a-batch", r.read().get("fname"));
				assertEquals(null, r.read());
			} finally {
				// Closing in finally releases the reader even when an assertion fails.
				DbUtil.close(r);
			}
		}
	}

	@Test
	public void postgresBatchUpdateKeepsFieldsARowLacks() throws Exception {
		try (JdbcConnectionWrapper cn = open(pg)) {
			// rows of one update batch carrying different fields: a row without fname keeps the stored fname
			ConnectionFactory f = cn.getFactory();
			try {
				// Keys 21 and 22 are inserted first with codes K21 and K22, so every row of the
				// second batch is an update.
				f.doBatchBizAction(cn, TABLE, Arrays.asList(row(21, "u"), row(22, "v")), "fid", judge(), "_SAVE", null);
				Map<String, Object> noName = row(22, "v");
				noName.remove("fname");
				// Row 22 lacks fname in this batch while row 21 sets it; row 22's UPDATE must keep
				// the stored v instead of writing null.
				List<Response> rs = f.doBatchBizAction(cn, TABLE, Arrays.asList(row(21, "u2"), noName), "fid", judge(), "_SAVE", null);
				assertEquals(SaveDataType.UPDATE, rs.get(1).getType());
				assertEquals("v", TestHost.query("SELECT fname FROM " + TABLE + " WHERE fid = 22").get(0).get("fname"));
			} finally {
				// The extra keys are removed even on failure, so other tests see only their own
				// rows.
				TestHost.update("DELETE FROM " + TABLE + " WHERE fid IN (21, 22)");
			}
		}
	}

	@Test
	public void mysqlMetadataQueryAndSave() throws Exception {
		check(my, MetaType.TABLE);
		try (JdbcConnectionWrapper cn = open(my)) {
			// a batch writer classifies rows by all judge fields (UNION ALL probes) before inserting/updating
			Table t = ConnectionManager.getTable(cn, TABLE);
			List<Map<String, Object>> ins = new ArrayList<>(), upd = new ArrayList<>();
			// Stored from check(my) are 1 (a2, K1) and 2 (b, K2).
			List<Map<String, Object>> rows = Arrays.asList(row(5, "e"), row(2, "b"), row(1, "zz"));
			// Judged on fcode and fname, row 2 matches (K2, b) and goes to upd, row 5 matches
			// nothing, and row 1 carries zz against the stored a2, so rows 5 and 1 go to ins.
			cn.classify(t, rows, Arrays.asList(t.getField("fcode"), t.getField("fname")), ins, upd);
			assertEquals(Collections.singletonList(rows.get(1)), upd);
			assertEquals(2, ins.size());
			assertTrue(ins.contains(rows.get(0)) && ins.contains(rows.get(2)));
		}
	}

	@Test
	public void mysqlClassifyWithTwoStoredMatches() throws Exception {
		try (JdbcConnectionWrapper cn = open(my)) {
			// two stored rows share the judge value: the row to save is classified for update once
			Table t = ConnectionManager.getTable(cn, TABLE);
			try {
				// The two stored rows 31 and 32 have different codes but the same fname, dup.
				cn.getFactory().doDataAction(cn, row(31, "dup"), t, Collections.emptyMap(), judge(), Arrays.asList("_SAVE"));
				cn.getFactory().doDataAction(cn, row(32, "dup"), t, Collections.emptyMap(), judge(), Arrays.asList("_SAVE"));
				List<Map<String, Object>> ins = new ArrayList<>(), upd = new ArrayList<>();
				List<Map<String, Object>> rows = Collections.singletonList(row(33, "dup"));
				// Judged on fname alone, row 33 matches both stored rows, yet it must appear in
				// upd exactly once and not in ins.
				cn.classify(t, rows, Collections.singletonList(t.getField("fname")), ins, upd);
				assertEquals(rows, upd);
				assertEquals(0, ins.size());
			} finally {
				// The cleanup goes over the MySQL connection because this table is not in the host
				// database.
				cn.executeUpdate("DELETE FROM " + TABLE + " WHERE fid IN (31, 32)", Collections.emptyList(), Collections.emptyList());
			}
		}
	}

	/** metadata of the table, then insert/update by key (as a data copy writes a table) and a query of the rows */
	private static void check(long id, MetaType tableType) throws Exception {
		try (JdbcConnectionWrapper cn = open(id)) {
			assertEquals(tableType, ConnectionManager.getMetaList(cn).get(TABLE));
			Map<String, Object> info = ConnectionManager.getTableInfo(cn, TABLE);
			List<?> props = (List<?>) info.get("properties");
			// The properties are the three columns fid, fname and fcode.
			assertEquals(3, props.size());
			Table table = ConnectionManager.getTable(cn, TABLE);
			assertTrue(table.getField("fid").isPrimaryKey());
			// Keys 1 and 2 go into a table that does not yet hold them, and row() gives them codes
			// K1 and K2.
			Response r1 = cn.getFactory().doDataAction(cn, row(1, "a"), table, Collections.emptyMap(), judge(), Arrays.asList("_SAVE"));
			Response r2 = cn.getFactory().doDataAction(cn, row(2, "b"), table, Collections.emptyMap(), judge(), Arrays.asList("_SAVE"));
			Map<String, Object> upd = row(1, "a2");
			// Without fid, the save still finds key 1 by code K1 and becomes an UPDATE that
			// renames a to a2.
			upd.remove("fid");
			Response r3 = cn.getFactory().doDataAction(cn, upd, table, Collections.emptyMap(), judge(), Arrays.asList("_SAVE"));
			assertEquals(SaveDataType.INSERT, r1.getType());
			assertEquals(SaveDataType.INSERT, r2.getType());
			assertEquals(SaveDataType.UPDATE, r3.getType());
			// topSQL turns the query into one that returns at most 10 rows.
			String sql = cn.topSQL("SELECT fid, fname FROM " + TABLE + " ORDER BY fid", 10);
			List<String> names = new ArrayList<>();
			try (ObjectReader<DataRow> rows = cn.executeQuery(sql, Collections.emptyList(), Collections.emptyList())) {
				// Rows are read until read returns null.
				for (DataRow row; (row = rows.read()) != null;) {
					names.add(row.get("fname") + "");
				}
			}
			assertEquals(Arrays.asList("a2", "b"), names);
			// A single row with code K1 shows the update added no duplicate.
			assertEquals(1L, cn.executeCount("SELECT count(*) FROM " + TABLE + " WHERE fcode = ?", Arrays.asList("K1"), null));
		}
	}

	private static Map<String, List<String>> judge() {
		// The judge map holds fcode, under the key $, as the only field used to match stored rows.
		return Collections.singletonMap("$", Collections.singletonList("fcode"));
	}

	private static Map<String, Object> row(int id, String name) {
		Map<String, Object> m = new HashMap<>();
		m.put("fid", id);
		m.put("fname", name);
		// The code follows from the id, so row(3, "c") gets K3 and any row with the same id
		// matches by code.
		m.put("fcode", "K" + id);
		return m;
	}
}
