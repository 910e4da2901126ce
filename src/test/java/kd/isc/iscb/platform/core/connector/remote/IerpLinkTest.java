/*
 * Exercises an iERP database link against IerpServer, a local HTTP server on port 8187 that keeps
 * its data in its own schema of the test database. setUp recreates that schema and its table,
 * starts the server and seeds an app row and the user demo. It then saves a link and a data source
 * on it in static fields that both tests share. One test logs in, has the statistics job count a
 * failed event and expects a wrong app secret to be refused. The other copies rows from the query
 * service into a table and from a table through the save service. tearDown stops the server before
 * dropping the schema.
 */
package kd.isc.iscb.platform.core.connector.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.log.CountFailedEventJob;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.except.IscBizException;
import remote.IerpServer;

/** An iERP link on its replacement (a schema of the test database): app and user login, a wrong app secret, data copies reading from and writing to its open API services. */
public class IerpLinkTest {
	private static final String S = "ierplinktest";
	private static HttpServer server;
	private static DcFixture fx;
	/**
	 * Ids of the link saved with the correct secret and of the data source on it. Both are set
	 * once in setUp.
	 */
	private static long link, ds;

	@BeforeClass
	public static void setUp() throws Exception {
		fx = new DcFixture("IerpLinkTest", "PostgreSQL");
		// Dropping with CASCADE first lets a run start from an empty schema even if an earlier run
		// left one behind.
		TestHost.update("DROP SCHEMA IF EXISTS " + S + " CASCADE");
		TestHost.update("CREATE SCHEMA " + S);
		TestHost.update("CREATE TABLE " + S + ".ierp_item (fid bigint PRIMARY KEY, fname varchar(50), fqty int)");
		// The inserts into openapi_app and bos_user come after this call, and this class never
		// creates those tables itself.
		server = IerpServer.start(8187, TestHost.URL + "?currentSchema=" + S);
		TestHost.update("INSERT INTO " + S + ".openapi_app VALUES ('isc', 's3cret', 't1', 'a1')");
		TestHost.update("INSERT INTO " + S + ".bos_user VALUES ('demo')");
		link = link("s3cret");
		ds = fx.save("isc_data_source", DcFixture.map("number", fx.p + "_ierpds", "name", "ierp", "dblink", link));
	}

	/**
	 * The secret is part of the link's number, so each distinct secret saves a separate link. All
	 * other settings match the seeded app, tenant, account and user, so only the secret varies
	 * between the two links.
	 */
	private static long link(String secret) {
		return fx.save("isc_database_link", DcFixture.map("number", fx.p + "_" + secret, "name", "ierp", "database_type", "ierp", "state", "S",
				"current_account", kd.bos.context.RequestContext.get().getAccountId(), "server_ip", "localhost", "server_port", "8187", "user", "demo",
				"appid", "isc", "appsecret", secret, "tenant", "t1", "account", "a1"));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop(0);
		// Statistics rows refer to the link rather than belonging to the fixture, so they are
		// removed explicitly before fx.close.
		TestHost.update("DELETE FROM t_isc_event_statistics WHERE fdblink = ?", link);
		fx.close();
		TestHost.update("DROP SCHEMA IF EXISTS " + S + " CASCADE");
	}

	@Test
	public void testLinkAndWrongSecret() throws Exception {
		ConnectionManager.test(link);
		// the statistics job counts the link's failed events with SQL through the proxy's query command
		try (Connection cn = DriverManager.getConnection(TestHost.URL + "?currentSchema=" + S, "postgres", "")) {
			// Writes one failed event record into the server's schema over plain JDBC, using the
			// hub of the link.
			EventBindingUtil.saveEventArgs(cn, "IerpLinkTest", "save", "1", ConnectorUtil.getIscHub(link), "DataCopyTrigger", 1, "{}", "failed");
		}
		// The job must then count exactly one failure. The first statistics row, ordered by date
		// range, is the one read.
		CountFailedEventJob.handleEachConnection(link, "ierp");
		assertEquals(1, ((Number) TestHost.query("SELECT ffail_total FROM t_isc_event_statistics WHERE fdblink = ? ORDER BY fdate_range", link)
				.get(0).get("ffail_total")).intValue());
		try {
			// Saves a second link that differs only in its secret. Testing it must throw
			// IscBizException carrying the expected login-failure text.
			ConnectionManager.test(link("wrong"));
			fail("logged in with a wrong app secret");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("登录苍穹失败"));
		}
	}

	@Test
	public void copiesFromAndToServices() throws Exception {
		// Two SERVICE schemas on the link's data source. The query service takes its rows from
		// data.rows of the response, and the save service takes its result from data.
		long query = fx.save("isc_metadata_schema", DcFixture.map("number", fx.p + "_q", "name", "q", "full_name", "/kapi/v2/demo/ierp_item/query",
				"type", "SERVICE", "group", ds, "result_jst", "data.rows"));
		long save = fx.save("isc_metadata_schema", DcFixture.map("number", fx.p + "_s", "name", "s", "full_name", "/kapi/v2/demo/ierp_item/save",
				"type", "SERVICE", "group", ds, "result_jst", "data"));
		// The licence flag is pushed here and popped in finally, so it applies only while this
		// test runs.
		ConnectionManager.pushResLicense(true);
		try {
			// read: the rows the query service gives, to a table
			TestHost.update("INSERT INTO " + S + ".ierp_item VALUES (1, 'a', 5), (2, 'b', 7)");
			// The two rows just inserted in the service table reach the fixture's target as
			// id:name:qty.
			Map<String, Object> r = DataCopyOpenApi.syncExecute(fx.scheme("rd", query, ds, fx.tarMeta, fx.ds, "fid", "fid", "fname", "fname", "fqty", "fqty"), null);
			assertEquals(r.toString(), 2, r.get("total_count"));
			assertEquals("[1:a:5, 2:b:7]", fx.target().toString());
			// write: table rows through the save service, inserted, then updated by key
			fx.insertSource(new Object[] { 3L, "c", 1 }, new Object[] { 1L, "a2", 2 });
			// Source row 3 is new, and row 1 reuses an existing key with a new name and qty. So
			// after the copy, row 1 reads a2/2, row 2 is unchanged and row 3 has been inserted.
			r = DataCopyOpenApi.syncExecute(fx.scheme("wr", fx.srcMeta, fx.ds, save, ds, "fid", "fid", "fname", "fname", "fqty", "fqty"), null);
			assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
			assertEquals("[{fid=1, fname=a2, fqty=2}, {fid=2, fname=b, fqty=7}, {fid=3, fname=c, fqty=1}]",
					TestHost.query("SELECT * FROM " + S + ".ierp_item ORDER BY fid").toString());
		} finally {
			ConnectionManager.popResLicense();
		}
	}
}
