/*
 * Saves database-link records through Launcher.save and asks IscLicenseUtil and ConnectionManager
 * about them. A PostgreSQL link must have no licence and no unused count, and getConnection must
 * refuse it with an IscBizException. The same link must connect while pushResLicense(true) is in
 * force. A DummyConnector link counts as licensed and connects. The saved id is kept in a field so
 * @After deletes the link and its _l row.
 */
package kd.isc.iscb.platform.core.license;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;

/** The licence check behind ConnectionManager.getConnection: licensed types refuse without a licence, free types work. */
public class LicenseCheckTest {
	/**
	 * Stays 0 in the test that saves no link, and cleanUp still runs its deletes with it.
	 */
	private long id;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_database_link WHERE fid = ?", id);
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid = ?", id);
	}

	/**
	 * Package-visible and static, so other tests here can create a link the same way; it boots the
	 * host before saving.
	 */
	static long link(String number, String type) {
		TestHost.boot();
		Map<String, Object> m = new HashMap<>();
		m.put("number", number);
		m.put("name", number);
		m.put("database_type", type);
		m.put("server_ip", "localhost");
		m.put("server_port", "5432");
		// Points at the test database itself, so any connection that is allowed really succeeds.
		m.put("sql_database", kd.isc.iscb.platform.core.TestHost.DB);
		m.put("user", "postgres");
		m.put("password", "");
		m.put("createtime", new java.util.Date());
		m.put("current_account", kd.bos.context.RequestContext.get().getAccountId()); // set by the form on save
		OperationResult r = Launcher.save("isc_database_link", m);
		// On failure, the save's message becomes the assertion text.
		assertTrue(r.getMessage(), r.isSuccess());
		// The first success primary key is the new link's id.
		return (Long) r.getSuccessPkIds().get(0);
	}

	@Test
	public void licensedTypeRefusedWithoutLicence() {
		id = link("LicenseCheckTest_pg", "PostgreSQL");
		assertFalse(IscLicenseUtil.hasLicense(id));
		assertFalse(IscLicenseUtil.hasUnusedLicenseCount());
		try {
			ConnectionManager.getConnection(id).close();
			fail("connected without a licence");
		} catch (IscBizException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("没有许可"));
		}
		// Pushed here and popped in finally, so the override does not outlast this test even if
		// connecting throws.
		ConnectionManager.pushResLicense(true);
		try {
			ConnectionWrapper cn = ConnectionManager.getConnection(id);
			cn.close();
		} finally {
			ConnectionManager.popResLicense();
		}
	}

	@Test
	public void freeTypeWorks() {
		id = link("LicenseCheckTest_dummy", "DummyConnector");
		assertTrue(IscLicenseUtil.hasLicense(id));
		ConnectionManager.getConnection(id).close();
	}

	@Test
	public void resourceWithoutWhiteListHasNoLicence() {
		TestHost.boot();
		// Asks about a service-flow id that no record in this test sets up.
		assertFalse(IscLicenseUtil.resHasLicense("isc_service_flow", 42L));
	}
}
