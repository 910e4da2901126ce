/*
 * Creates a user and a link of type eas that names the user as its proxy. It then decrypts the
 * access key built from the link's config and checks each JSON field against the user, the link
 * and values ConnectorUtil derives. A second key is built to check that the third-party app row
 * for that number stays single and that its stored password matches the secret from the first key.
 * setUp and tearDown run per test.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.EncryptUtils;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.eas.Util;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.misc.Cipher;

/** The access key of an EAS link: third-party login info of its proxy user, with the host third-party app made then refreshed. */
public class ThirdLoginInfoTest {
	/**
	 * Ids of the records setUp saves, used by the test and by tearDown's deletes.
	 */
	private long user, link;
	/**
	 * Number of the third-party app, known only once the key is decrypted; tearDown deletes the
	 * app row by it.
	 */
	private String app;

	@Before
	public void setUp() throws Exception {
		TestHost.boot();
		DynamicObject u = BusinessDataServiceHelper.newDynamicObject("bos_user");
		u.set("number", "ThirdLoginInfoTest");
		u.set("name", "ThirdLoginInfoTest");
		u.set("password", "secret");
		SaveServiceHelper.save(new DynamicObject[] { u });
		user = u.getLong("id");
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		o.set("number", "ThirdLoginInfoTest_eas");
		o.set("name", "ThirdLoginInfoTest");
		o.set("database_type", "eas");
		o.set("state", "S");
		o.set("server_ip", "localhost");
		o.set("ierp_proxy_user", user);
		// Takes the account of the current request context.
		o.set("current_account", RequestContext.get().getAccountId());
		SaveServiceHelper.save(new DynamicObject[] { o });
		link = o.getLong("id");
	}

	@After
	public void tearDown() throws Exception {
		TestHost.update("DELETE FROM t_open_3rdapps WHERE fnumber = ?", app);
		TestHost.update("DELETE FROM t_sec_user WHERE fid = ?", user);
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid = ?", link);
		TestHost.update("DELETE FROM t_isc_database_link WHERE fid = ?", link);
	}

	@Test
	public void accessKeyCarriesLoginOfProxyUser() throws Exception {
		DynamicObject cfg = ConnectionConfig.getConfig(link);
		// The key is an encrypted JSON string; decrypting and parsing it gives a map of login
		// fields.
		Map<String, Object> info = JSON.parseObject(Cipher.decrypt(Util.getEasAccessKey(cfg)));
		app = (String) info.get("appId");
		assertEquals(ConnectorUtil.getThirdAppNumber(cfg), app);
		DynamicObject u = BusinessDataServiceHelper.loadSingle(user, "bos_user");
		assertNotNull(u.getString("username")); // made for the proxy user and saved
		assertEquals(u.getString("username"), info.get("user"));
		assertEquals(String.valueOf(user), info.get("userId"));
		assertEquals(String.valueOf(link), info.get("connection_id"));
		// The secret is derived from the link id and the user, so recomputing it must give the
		// same value.
		assertEquals(ConnectorUtil.generatePassword(link, u), info.get("appSecuret"));
		assertEquals(ConnectorUtil.getIscHub(cfg), info.get("isc_hub"));
		// the second key refreshes the same third-party app
		Util.getEasAccessKey(ConnectionConfig.getConfig(link));
		// One row for the number shows the second call reused the app rather than adding one. The
		// stored password is the platform's encrypted form of the first key's secret.
		List<DataRow> apps = TestHost.query("SELECT fsyspwd, fenable FROM t_open_3rdapps WHERE fnumber = ?", app);
		assertEquals(1, apps.size());
		assertEquals(EncryptUtils.encryptPSW((String) info.get("appSecuret")), apps.get(0).get("fsyspwd"));
	}
}
