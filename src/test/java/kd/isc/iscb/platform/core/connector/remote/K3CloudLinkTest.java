/*
 * Exercises a K3Cloud link against K3CloudServer, a local HTTP server on port 8186 that serves
 * data from its own schema of the test database. setUp recreates that schema with the k3_item
 * table, starts the server and seeds a user for data center dc1. It then saves a link and a data
 * source shared through static fields. One test logs in and expects a wrong password to be
 * refused. The other reads the form's metadata into a schema, copies bills to a table, then saves
 * table rows as bills twice. tearDown stops the server, deletes the metadata schemas made under
 * the data source, closes the fixture and drops the schema.
 */
package kd.isc.iscb.platform.core.connector.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.AbstractMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;
import remote.K3CloudServer;

/** A K3Cloud link on its replacement (a schema of the test database): login, a form's metadata, data copies reading (ExecuteBillQuery, View) and saving (Save). */
public class K3CloudLinkTest {
	private static final String S = "k3linktest";
	private static HttpServer server;
	private static DcFixture fx;
	/**
	 * form is the metadata schema id that syncMetaBasic returns in the metadata test.
	 */
	private static long link, ds, form;

	@BeforeClass
	public static void setUp() throws Exception {
		fx = new DcFixture("K3LinkTest", "PostgreSQL");
		TestHost.update("DROP SCHEMA IF EXISTS " + S + " CASCADE");
		TestHost.update("CREATE SCHEMA " + S);
		// fid is bigserial, so direct inserts get ids from the database. fdocumentstatus is left
		// null by the inserts in this class.
		TestHost.update("CREATE TABLE " + S + ".k3_item (fid bigserial PRIMARY KEY, fnumber varchar(50), fname varchar(50), fqty int, fdocumentstatus char(1))");
		server = K3CloudServer.start(8186, TestHost.URL + "?currentSchema=" + S);
		TestHost.update("INSERT INTO " + S + ".sec_user VALUES ('dc1', 'demo', 'pwd')");
		// Called before the k3cloud link is saved and again in tearDown after the fixture is
		// closed.
		DatabaseType.resetEnvironment();
		link = link("pwd");
		ds = fx.save("isc_data_source", DcFixture.map("number", fx.p + "_k3ds", "name", "k3", "dblink", link));
	}

	/**
	 * The password is part of the number, so the wrong-password call saves a second, separate
	 * link.
	 */
	private static long link(String password) {
		return fx.save("isc_database_link", DcFixture.map("number", fx.p + "_k3_" + password, "name", "k3", "database_type", "k3cloud", "state", "S",
				"current_account", kd.bos.context.RequestContext.get().getAccountId(), "server_ip", "localhost", "server_port", "8186", "user", "demo",
				"password", password, "data_center", "dc1"));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		server.stop(0);
		// Metadata schemas created by syncMetaBasic are not tracked by the fixture, so they are
		// deleted by their data source group before fx.close.
		DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] { new QFilter("group", "=", ds) });
		fx.close();
		DatabaseType.resetEnvironment();
		TestHost.update("DROP SCHEMA IF EXISTS " + S + " CASCADE");
	}

	@Test
	public void testLinkAndWrongPassword() {
		ConnectionManager.test(link);
		try {
			// A link with a wrong password must throw IscBizException carrying the expected
			// login-failure text.
			ConnectionManager.test(link("wrong"));
			fail("logged in with a wrong password");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("调用星空WEBAPI登录接口失败"));
		}
	}

	@Test
	public void metadataThenCopiesFromAndToAForm() throws Exception {
		ConnectionManager.pushResLicense(true);
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link)) {
			assertEquals(MetaType.ENTITY, ConnectionManager.getMetaList(cn).get("k3_item"));
			// syncMetaBasic saves a metadata schema for k3_item and returns its id. syncMetaSchema
			// then fills in its properties: five, matching the table's five columns, with fid
			// first.
			form = (Long) MetaSchemaUtil.syncMetaBasic(BusinessDataServiceHelper.loadSingle(ds, "isc_data_source"),
					new AbstractMap.SimpleEntry<String, MetaType>("k3_item", MetaType.ENTITY));
			MetaSchemaUtil.syncMetaSchema(form);
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(form, "isc_metadata_schema");
			assertEquals("fid", meta.getDynamicObjectCollection("prop_entryentity").get(0).getString("prop_name"));
			assertEquals(5, meta.getDynamicObjectCollection("prop_entryentity").size());
			// read: bills of the form to a table
			TestHost.update("INSERT INTO " + S + ".k3_item (fnumber, fname, fqty) VALUES ('A1', 'a', 5), ('A2', 'b', 7)");
			Map<String, Object> r = run(fx.scheme("rd", form, ds, fx.tarMeta, fx.ds, "fid", "fid", "fname", "fname", "fqty", "fqty"));
			assertEquals(r.toString(), 2, r.get("total_count"));
			// Ids come from bigserial, so only the row count and the last target row's name and
			// qty are checked.
			assertEquals(2, fx.target().size());
			assertTrue(fx.target().toString(), fx.target().get(1).endsWith(":b:7"));
			// write: table rows saved as bills, found again by number on the second run
			fx.insertSource(new Object[] { 1L, "x", 1 }, new Object[] { 2L, "y", 2 });
			// The source's fid is mapped to fnumber, so the bills are numbered 1 and 2.
			String tr = fx.scheme("wr", fx.srcMeta, fx.ds, form, ds, "fid", "fnumber", "fname", "fname", "fqty", "fqty");
			assertEquals(Boolean.TRUE, run(tr).get("success"));
			// The second run, after renaming row 2 to y2, must update the bill numbered 2 rather
			// than add a new one. The final query therefore expects exactly two rows, both with
			// fdocumentstatus A.
			TestHost.update("UPDATE " + fx.src + " SET fname = 'y2' WHERE fid = 2");
			assertEquals(Boolean.TRUE, run(tr).get("success"));
			assertEquals("[{fnumber=1, fname=x, fqty=1, fdocumentstatus=A}, {fnumber=2, fname=y2, fqty=2, fdocumentstatus=A}]",
					TestHost.query("SELECT fnumber, fname, fqty, fdocumentstatus FROM " + S + ".k3_item WHERE fnumber IN ('1', '2') ORDER BY fnumber").toString());
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	/**
	 * Runs the scheme synchronously, passing null as the second argument, and returns the result
	 * map that the test reads total_count and success from.
	 */
	private static Map<String, Object> run(String trigger) {
		return DataCopyOpenApi.syncExecute(trigger, null);
	}
}
