/*
 * Repeats the proxy link checks for an EAS link, with ProxyServer started in its other mode over
 * the test database. After the password checks, the fixture's two metadata schemas are retyped as
 * ENTITY, with full names "public.<table>". The metadata listing, the sync and the data copy all
 * address the tables by those names. Finally it stores one failed and one ordinary event for the
 * link's hub and runs CountFailedEventJob for the link. It expects two statistics rows, the
 * earliest holding one failure. cleanUp removes the proxy user, the event rows and the statistics
 * before closing the fixture and stopping the server.
 */
package kd.isc.iscb.platform.core.connector.eas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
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
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.log.CountFailedEventJob;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.except.IscBizException;
import remote.ProxyServer;

/**
 * An EAS link to the EAS proxy's replacement (over the test database, whose tables are its entities "public.&lt;table&gt;"):
 * test, entity metadata, a data copy reading one entity and writing another, the failed-event count through the link.
 */
public class EasProxyLinkTest {
	private DcFixture fx;
	private ProxyServer server;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_proxy_user WHERE fuser = 'easproxytest'");
		// Event rows are found by the entity name the test wrote them under, and statistics rows
		// by the link id.
		TestHost.update("DELETE FROM t_iscb_con_evt_que WHERE fentity = 'EasProxyLinkTest'");
		TestHost.update("DELETE FROM t_isc_event_statistics WHERE fdblink = ?", fx.link);
		fx.close();
		server.stop();
	}

	/**
	 * kv alternates field names and values, for example "password", "pw". An odd count reads past
	 * the array end. Each call saves, then clears the cache so later lookups see the change.
	 */
	private void set(String entity, long id, Object... kv) {
		DynamicObject o = BusinessDataServiceHelper.loadSingle(id, entity);
		for (int i = 0; i < kv.length; i += 2) {
			o.set((String) kv[i], kv[i + 1]);
		}
		SaveServiceHelper.save(new DynamicObject[] { o });
		CacheableObjectManager.clearCache();
	}

	@Test
	public void testMetadataDataCopyAndEventCount() throws Exception {
		fx = new DcFixture("EasProxyTest", "eas");
		server = ProxyServer.start(0, TestHost.URL, true);
		TestHost.update("INSERT INTO t_isc_proxy_user (fuser, fpassword) VALUES ('easproxytest', 'pw')");
		set("isc_database_link", fx.link, "server_port", String.valueOf(server.port()), "user", "easproxytest", "password", "wrong", "data_center", TestHost.DB);
		try {
			ConnectionManager.test(fx.link);
			fail("a wrong password passed");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("用户名或密码错误"));
		}
		set("isc_database_link", fx.link, "password", "pw");
		// This test passes only after the password has been changed to 'pw' in the saved link.
		ConnectionManager.test(fx.link);
		set("isc_metadata_schema", fx.srcMeta, "type", "ENTITY", "full_name", "public." + fx.src);
		set("isc_metadata_schema", fx.tarMeta, "type", "ENTITY", "full_name", "public." + fx.tar);

		// The schemas now say ENTITY with "public." names, so the listing key and the sync name
		// carry that prefix.
		ConnectionManager.pushResLicense(true);
		try {
			try (ConnectionWrapper cn = ConnectionManager.getConnection(fx.link)) {
				assertEquals(MetaType.ENTITY, ConnectionManager.getMetaList(cn).get("public." + fx.src));
			}
			Object meta = DataCopyOpenApi.syncMetaData(fx.p + "_ds", "ENTITY", "public." + fx.src);
			assertEquals(meta, fx.srcMeta);
			// Names come back in fprop_index order, so this also checks the column order.
			assertEquals(Arrays.asList("fid", "fname", "fqty"), props(meta));

			fx.scheme("fqty", "ResumeOnError");
			fx.insertSource(new Object[] { 1L, "a", 5 }, new Object[] { 2L, "b", 15 });
			TestHost.update("INSERT INTO " + fx.tar + " (fid, fname, fqty) VALUES (2, 'old', 0)");
			Map<String, Object> r = DataCopyOpenApi.syncExecute(fx.p + "_tr", null);
			assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		} finally {
			ConnectionManager.popResLicense();
		}
		assertEquals(Arrays.asList("1:a:5", "2:b:15"), fx.target());

		// the statistics job counts the link's failed events with SQL through the proxy's query command
		String hub = ConnectorUtil.getIscHub(fx.link);
		// Events are written with a plain connection to the test database, under the link's hub,
		// with the same entity name that cleanUp deletes by.
		try (Connection cn = TestHost.connect()) {
			// The last argument marks this event "failed"; the next one is stored with null, so
			// exactly one failure exists.
			EventBindingUtil.saveEventArgs(cn, "EasProxyLinkTest", "save", "1", hub, "DataCopyTrigger", 1, "{}", "failed");
			EventBindingUtil.saveEventArgs(cn, "EasProxyLinkTest", "save", "2", hub, "DataCopyTrigger", 1, "{}", null);
		}
		CountFailedEventJob.handleEachConnection(fx.link, "eas");
		List<DataRow> stats = TestHost.query("SELECT ffail_total FROM t_isc_event_statistics WHERE fdblink = ? ORDER BY fdate_range", fx.link);
		// Two statistics rows are expected; ordered by fdate_range, the first carries the single
		// failed event.
		assertEquals(stats.toString(), 2, stats.size());
		assertEquals(1, ((Number) stats.get(0).get("ffail_total")).intValue());
	}

	/**
	 * Reads the property names stored for a metadata schema, in fprop_index order.
	 */
	private static List<Object> props(Object meta) throws Exception {
		List<Object> names = new java.util.ArrayList<Object>();
		for (DataRow r : TestHost.query("SELECT fprop_name FROM t_isc_dataschema_prop WHERE fid = ? ORDER BY fprop_index", meta)) {
			names.add(r.get("fprop_name"));
		}
		return names;
	}
}
