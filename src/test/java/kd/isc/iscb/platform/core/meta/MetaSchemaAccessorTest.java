/*
 * Registers the nested Echo class as a host service by writing into ServiceFactory's private
 * static serviceMap. It then saves a SERVICE metadata schema through DcFixture, whose full name
 * addresses Echo.hello and whose result script wraps the result in angle brackets. Running it with
 * EXECUTE and who = x must give <hello x>. Running it with READ must throw
 * UnsupportedOperationException with the asserted message. @After removes the service entry and
 * closes the fixture.
 */
package kd.isc.iscb.platform.core.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;

/** Testing a SERVICE meta: EXECUTE calls the service on the meta's link and shapes the result by its result script; READ is refused. */
public class MetaSchemaAccessorTest {
	private static final String SVC = "MetaSchemaAccessorTestEcho";
	private DcFixture fx;

	/** The host service called. */
	public static class Echo {
		public String hello(String who) {
			return "hello " + who;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> hostServices() throws Exception {
		// Reflection returns the map object itself, so put and remove change which class the host
		// resolves for a service name.
		Field f = ServiceFactory.class.getDeclaredField("serviceMap");
		f.setAccessible(true);
		return (Map<String, String>) f.get(null);
	}

	@After
	public void cleanUp() throws Exception {
		// Removing the entry keeps the registered service from carrying over into other tests.
		hostServices().remove(SVC);
		fx.close();
	}

	@Test
	public void executeCallsServiceAndReadIsRefused() throws Exception {
		fx = new DcFixture("MetaAccessorTest", "self");
		hostServices().put(SVC, Echo.class.getName());
		// The result script turns the raw result hello x into <hello x>.
		long id = fx.save("isc_metadata_schema", DcFixture.map("number", fx.p + "_svc", "name", "s", "full_name", "xapi://bos." + SVC + ".hello",
				"type", "SERVICE", "group", fx.ds, "result_jst", "'<' + result + '>'"));
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("who", "x");
		Object r = MetaSchemaAccessor.run(BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema"), MetaSchemaAccessor.Method.EXECUTE,
				params, null);
		assertEquals("<hello x>", r);
		try {
			MetaSchemaAccessor.run(BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema"), MetaSchemaAccessor.Method.READ, params, null);
			fail();
		} catch (UnsupportedOperationException e) {
			assertEquals("不支持（READ）测试方法。", e.getMessage());
		}
	}
}
