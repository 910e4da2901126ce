/*
 * Starts a ProxyServer on a free port in front of the test database and points a DcFixture's
 * db_proxy link at it. Through that link it checks that a wrong password is rejected and the right
 * one accepted. It then lists and syncs the source table's metadata and runs a data copy into a
 * target that already holds a row with the same id. The fixture and server are set by the test and
 * released in cleanUp, which also deletes the proxy user row.
 */
package kd.isc.iscb.platform.core.connector.db_proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.except.IscBizException;
import remote.ProxyServer;

/** A db_proxy link to the database proxy's replacement (over the test database): test, metadata, a data copy through it. */
public class DbProxyLinkTest {
	private DcFixture fx;
	private ProxyServer server;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_proxy_user WHERE fuser = 'dbproxytest'");
		fx.close();
		server.stop();
	}

	/**
	 * Rewrites the link's port, user and password, then clears the object cache so the next
	 * ConnectionManager call reads the saved link and not a stale cached copy.
	 */
	private void point(String password) {
		DynamicObject link = BusinessDataServiceHelper.loadSingle(fx.link, "isc_database_link");
		link.set("server_port", String.valueOf(server.port()));
		link.set("user", "dbproxytest");
		link.set("password", password);
		SaveServiceHelper.save(new DynamicObject[] { link });
		CacheableObjectManager.clearCache();
	}

	@Test
	public void testMetadataAndDataCopy() throws Exception {
		fx = new DcFixture("DbProxyTest", "db_proxy");
		// Port 0 lets the server choose a free port, which point reads back through server.port().
		server = ProxyServer.start(0, TestHost.URL, false);
		// The stored password is 'pw', so the first point("wrong") must fail and point("pw") must
		// pass.
		TestHost.update("INSERT INTO t_isc_proxy_user (fuser, fpassword) VALUES ('dbproxytest', 'pw')");
		point("wrong");
		try {
			ConnectionManager.test(fx.link);
			fail("a wrong password passed");
		} catch (IscBizException e) {
			// The check matches the username-or-password error text the test expects from the link
			// test.
			assertTrue(e.getMessage(), e.getMessage().contains("用户名或密码错误"));
		}
		point("pw");
		ConnectionManager.test(fx.link);

		// The licence is pushed only around the connection, metadata and copy calls; finally pops
		// it even when an assertion inside fails.
		ConnectionManager.pushResLicense(true);
		try {
			try (ConnectionWrapper cn = ConnectionManager.getConnection(fx.link)) {
				assertEquals(MetaType.TABLE, ConnectionManager.getMetaList(cn).get(fx.src));
			}
			Object meta = DataCopyOpenApi.syncMetaData(fx.p + "_ds", "TABLE", fx.src);
			assertEquals(meta, fx.srcMeta);
			// One property row is expected for each source column: fid, fname and fqty, the three
			// values each inserted row carries.
			assertEquals(3, TestHost.query("SELECT fentryid FROM t_isc_dataschema_prop WHERE fid = ?", meta).size());

			fx.scheme("fqty", "ResumeOnError");
			fx.insertSource(new Object[] { 1L, "a", 5 }, new Object[] { 2L, "b", 15 });
			// Target row 2 exists beforehand with stale values, but the final target reads
			// "2:b:15". The copy therefore overwrites the row with id 2 and inserts the row with
			// id 1.
			TestHost.update("INSERT INTO " + fx.tar + " (fid, fname, fqty) VALUES (2, 'old', 0)");
			Map<String, Object> r = DataCopyOpenApi.syncExecute(fx.p + "_tr", null);
			assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		} finally {
			ConnectionManager.popResLicense();
		}
		assertEquals(Arrays.asList("1:a:5", "2:b:15"), fx.target());
		// 2 successes: row 1 inserted and row 2 overwritten.
		DataRow exe = TestHost.query("SELECT fsuccess_count FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?", fx.trigger).get(0);
		assertEquals(2, ((Number) exe.get("fsuccess_count")).intValue());
	}
}
