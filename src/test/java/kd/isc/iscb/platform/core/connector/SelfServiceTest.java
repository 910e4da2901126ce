/*
 * Registers Echo as a host service by writing into ServiceFactory's private service map, and saves
 * a self link. It then calls Echo four ways: through the open API callService, through the script
 * functions invokeMicroService and invokeMicroService2, and as an event target through
 * NotifyDataCopyEventHandler. setUp and tearDown run around each test, so the service entry and
 * the link record are added and removed per test.
 */
package kd.isc.iscb.platform.core.connector;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.IscScript;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.sf.func.NotifyDataCopyEventHandler;

/** The self link's host services: callService (open API), raiseEvent (msvc:// handler) and the script functions invokeMicroService(2). */
public class SelfServiceTest {
	private static final String SVC = "SelfServiceTestEcho";
	private static final String LINK = "SelfServiceTest_link";
	/**
	 * Set by Echo.onEvent. It is static because the test holds no Echo instance: only the class
	 * name is registered, so this field is how the event call is observed.
	 */
	static Map<String, Object> raised;
	private long link;

	/** The host service called. */
	public static class Echo {
		/**
		 * Concatenates with no separator, so who cs and n 1 give hello cs1.
		 */
		public String hello(String who, Object n) {
			return "hello " + who + n;
		}

		public void onEvent(Map<String, Object> data) {
			raised = data;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> hostServices() throws Exception {
		// Reflection opens the private map from service name to implementing class name; get(null)
		// reads it as a static field.
		Field f = ServiceFactory.class.getDeclaredField("serviceMap");
		f.setAccessible(true);
		return (Map<String, String>) f.get(null);
	}

	@Before
	public void setUp() throws Exception {
		TestHost.boot();
		hostServices().put(SVC, Echo.class.getName());
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
		o.set("number", LINK);
		o.set("name", "SelfServiceTest");
		o.set("database_type", "self");
		o.set("state", "S");
		SaveServiceHelper.save(new DynamicObject[] { o });
		link = o.getLong("id");
	}

	@After
	public void tearDown() throws Exception {
		hostServices().remove(SVC);
		// Language rows are deleted by the main row's id before the main row itself, while the
		// subquery can still find it.
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid IN (SELECT fid FROM t_isc_database_link WHERE fnumber = ?)", LINK);
		TestHost.update("DELETE FROM t_isc_database_link WHERE fnumber = ?", LINK);
	}

	@Test
	public void callServiceOnTheSelfLink() {
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("who", "cs");
		// $action sits between the named arguments. The expected hello cs1 shows that who and n
		// filled the method's two parameters and $action did not.
		params.put("$action", "x");
		params.put("n", 1);
		assertEquals("hello cs1", DataCopyOpenApi.callService(LINK, "xapi://bos." + SVC + ".hello", params, null));
	}

	@Test
	public void scriptFunctionsAndRaiseEvent() throws Exception {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("invokeMicroService", new MicroServiceInvoker());
		ctx.put("invokeMicroService2", new MicroServiceInvoker2());
		ctx.put("NotifyDataCopyEventHandler", new NotifyDataCopyEventHandler());
		ctx.put("data", new HashMap<>(java.util.Collections.singletonMap("k", "v")));
		ctx.put("args", Arrays.asList("b", 2));
		assertEquals("hello a1", IscScript.compile("invokeMicroService('bos', 'bos', '" + SVC + "', 'hello', 'a', 1)").eval(ctx));
		assertEquals("hello b2", IscScript.compile("invokeMicroService2('mservice://bos." + SVC + ".hello', args)").eval(ctx));
		try (ConnectionWrapper cn = ConnectionManager.getConnection(link)) {
			ctx.put("cn", cn);
			// Cleared first, so the assertion can only see data from this call.
			raised = null;
			IscScript.compile("NotifyDataCopyEventHandler(cn, 'msvc://bos." + SVC + ".onEvent', data)").eval(ctx);
			assertEquals("v", raised.get("k"));
		}
	}
}
