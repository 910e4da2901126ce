/*
 * Boots the test host once, creates a three-column table and two link records of types self and
 * DummyConnector, and shares their ids with every test. The tests drive these through
 * ConnectionManager: table info and keyed saves against TABLE@ISCB, raw SQL through the JDBC
 * wrapper, a save and filtered query of a host entity, the host entity catalogue, and the factory
 * picked for the dummy type. tearDown drops the table and deletes every link whose number starts
 * with SelfLinkTest, a pattern the number saved in queryAndSaveHostEntity also matches.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.ObjectReader;

/** The self link (the host's own databases) and the DummyConnector: free types, SQL on TABLE@ISCB, host entities. */
public class SelfLinkTest {
	private static final String TABLE = "selflinktest_t";
	/**
	 * Ids of the two link records; setUp assigns them and the tests read them, so every test
	 * depends on setUp having run.
	 */
	private static long self, dummy;

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.boot();
		// Dropping first lets a run start over when an earlier run left the table behind.
		TestHost.update("DROP TABLE IF EXISTS " + TABLE);
		// The tests rely on three columns: sqlOnTableAtIscb expects exactly three properties in
		// the table info.
		TestHost.update("CREATE TABLE " + TABLE + " (fid bigint PRIMARY KEY, fname varchar(50), fcode varchar(20))");
		self = link("self");
		dummy = link("DummyConnector");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestHost.update("DROP TABLE IF EXISTS " + TABLE);
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid IN (SELECT fid FROM t_isc_database_link WHERE fnumber LIKE 'SelfLinkTest%')");
		TestHost.update("DELETE FROM t_isc_database_link WHERE fnumber LIKE 'SelfLinkTest%'");
	}

	/**
	 * Saves a link record whose number and name embed the type, and returns the id the save
	 * assigned. The SelfLinkTest_ number prefix is what tearDown's LIKE pattern finds.
	 */
	private static long link(String type) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		o.set("number", "SelfLinkTest_" + type);
		o.set("name", "SelfLinkTest " + type);
		o.set("database_type", type);
		o.set("state", "S");
		SaveServiceHelper.save(new DynamicObject[] { o });
		return o.getLong("id");
	}

	@Test
	public void sqlOnTableAtIscb() throws Exception {
		// Tests the connection first, then casts it to the JDBC wrapper, because executeUpdate and
		// executeQuery are called on that type.
		ConnectionManager.test(self);
		try (JdbcConnectionWrapper cn = (JdbcConnectionWrapper) ConnectionManager.getConnection(self)) {
			String name = TABLE + "@ISCB";
			Map<String, Object> info = ConnectionManager.getTableInfo(cn, name);
			assertEquals(name, info.get("full_name"));
			assertEquals(3, ((List<?>) info.get("properties")).size());
			Table table = ConnectionManager.getTable(cn, name);
			// fcode under $ is the match key. row(1, a) finds no row with fcode K1, so the save
			// inserts. row(null, a2) carries the same K1, so the save updates that row's name to
			// a2 without knowing its fid.
			Map<String, List<String>> judge = Collections.singletonMap("$", Collections.singletonList("fcode"));
			Response r1 = cn.getFactory().doDataAction(cn, row(1L, "a"), table, Collections.emptyMap(), judge, Arrays.asList("_SAVE"));
			Map<String, Object> upd = row(null, "a2");
			Response r2 = cn.getFactory().doDataAction(cn, upd, table, Collections.emptyMap(), judge, Arrays.asList("_SAVE"));
			assertEquals(SaveDataType.INSERT, r1.getType());
			assertEquals(SaveDataType.UPDATE, r2.getType());
			// A raw insert with bound parameters on the @ISCB name; 1 is the affected row count.
			assertEquals(1, cn.executeUpdate("INSERT INTO " + name + " (fid, fname, fcode) VALUES (?, ?, ?)", Arrays.asList(2L, "b", "K2"), null));
			// fcode K1 matches the updated row, fid 1, and fid 2 matches the raw insert. Ordering
			// by fid puts a2 before b, and the third read returning null shows no other row
			// matched.
			try (ObjectReader<DataRow> r = cn.executeQuery("SELECT fname FROM " + name + " WHERE fcode = ? OR fid = ? ORDER BY fid",
					Arrays.asList("K1", 2L), null)) {
				assertEquals("a2", r.read().get("fname"));
				assertEquals("b", r.read().get("fname"));
				assertNull(r.read());
			}
		}
	}

	@Test
	public void queryAndSaveHostEntity() throws Exception {
		try (ConnectionWrapper cn = ConnectionManager.getConnection(self)) {
			Map<String, Object> data = new HashMap<>();
			data.put("number", "SelfLinkTest_saved");
			data.put("name", "saved through self");
			data.put("database_type", "DummyConnector");
			// Saves the map as a host entity through the self link's factory, matching on number.
			// The error message is passed as the assertion message, so a failed save shows why.
			Response r = cn.getFactory().doBizAction(cn, "isc_database_link", data, Collections.singletonMap("$", Collections.singletonList("number")),
					Arrays.asList("save"), null);
			assertEquals(r.getErrorMessage(), SaveDataType.INSERT, r.getType());
			// requires names the fields to read back; the filter is the single condition number =
			// SelfLinkTest_saved.
			Map<String, Object> requires = new HashMap<>();
			requires.put("number", 1);
			requires.put("database_type", 1);
			Map<String, Object> filter = new HashMap<>();
			filter.put("filter_column", "number");
			filter.put("filter_compare", "=");
			filter.put("filter_value", "SelfLinkTest_saved");
			try (ObjectReader<Map<String, Object>> rows = ConnectionManager.query(cn, "isc_database_link", requires, Collections.singletonList(filter), null)) {
				Map<String, Object> m = rows.read();
				assertNotNull(m);
				assertEquals("DummyConnector", m.get("database_type"));
				// The response id is a string, so the queried id is converted before comparing.
				assertEquals(r.getId(), String.valueOf(m.get("id")));
				// A null second read shows the number matched one record only.
				assertNull(rows.read());
			}
		}
	}

	@Test
	public void hostEntityCatalogueAndMetadata() {
		try (ConnectionWrapper cn = ConnectionManager.getConnection(self)) {
			// The meta list maps entity names to meta types; the host entity must appear as
			// ENTITY.
			assertEquals(MetaType.ENTITY, ConnectionManager.getMetaList(cn).get("isc_database_link"));
			Map<String, Object> entity = ConnectionManager.getEntity(cn, "isc_database_link").get(0);
			assertEquals("isc_database_link", entity.get("full_name"));
			// The properties are checked through their string form, which must hold a property
			// named database_type.
			assertTrue(entity.get("properties").toString().contains("name=database_type"));
		}
	}

	@Test
	public void dummyConnector() {
		ConnectionManager.test(dummy);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(dummy)) {
			assertTrue(cn.getFactory() instanceof kd.isc.iscb.platform.core.connector.dummy.DummyConnectionFactory);
		}
	}

	/**
	 * Builds a row for TABLE. A null id leaves fid out, and fcode is always K1, so both saves in
	 * sqlOnTableAtIscb hit the same match key.
	 */
	private static Map<String, Object> row(Long id, String name) {
		Map<String, Object> m = new HashMap<>();
		if (id != null) {
			m.put("fid", id);
		}
		m.put("fname", name);
		m.put("fcode", "K1");
		return m;
	}
}
