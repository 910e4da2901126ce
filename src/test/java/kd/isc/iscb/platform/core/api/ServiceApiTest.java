/*
 * Publishes two kinds of service API and calls each through the gateway. The first is an external
 * API that reaches a service through a self database link; the second is a micro-service API.
 * setUp puts the Echo class into the host ServiceFactory's service map under SVC, so both resolve
 * to Echo.hello in this JVM. Each test saves the records it needs, publishes with
 * DataCopyApiTest.publish, adds the input who, and checks the answer and the log state. tearDown
 * removes the map entry, unpublishes, deletes the input rows and then deletes the saved records in
 * reverse order.
 */
package kd.isc.iscb.platform.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.util.CommonUtil;

/**
 * 1.A: the external API (isc_apic_for_external_api, xapi:// service over a self link) and the micro-service API
 * (isc_apic_mservice), both published (v1) and called through the gateway; the service is a host service of this JVM.
 */
public class ServiceApiTest {
	private static final String P = "ServiceApiTest";
	private static final String SVC = P + "Echo";
	/**
	 * Entity name and id of each record that save creates, kept in creation order.
	 */
	private final List<Object[]> created = new ArrayList<Object[]>();
	/**
	 * Entity of the API under test; each test sets it before publishing.
	 */
	private String entity;
	/**
	 * Zero until an API is published, which tells tearDown whether to unpublish.
	 */
	private long api;

	/** The host service the APIs call. */
	public static class Echo {
		public String hello(String who) {
			return "hello " + who;
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, String> hostServices() throws Exception {
		// serviceMap is a private static field, so it is read by reflection with a null target.
		Field f = ServiceFactory.class.getDeclaredField("serviceMap");
		f.setAccessible(true);
		return (Map<String, String>) f.get(null);
	}

	@Before
	public void setUp() throws Exception {
		TestHost.boot();
		hostServices().put(SVC, Echo.class.getName());
	}

	@After
	public void tearDown() throws Exception {
		hostServices().remove(SVC);
		if (api != 0) {
			DataCopyApiTest.unpublish(entity, P, api);
			// The input entries live in the table named by the API entity's alias with _in
			// appended.
			TestHost.update("DELETE FROM " + kd.bos.entity.EntityMetadataCache.getDataEntityType(entity).getAlias() + "_in WHERE fid = ?", api);
		}
		// Reverse order deletes the data source before the link it refers to.
		for (int i = created.size() - 1; i >= 0; i--) {
			DeleteServiceHelper.delete((String) created.get(i)[0], new QFilter[] { new QFilter("id", "=", created.get(i)[1]) });
		}
	}

	private long save(String entity, String json) {
		OperationResult r = Launcher.save(entity, JSON.parseObject(json));
		CommonUtil.check(r);
		// The first primary key of the successful save is the new record's id.
		long id = (Long) r.getSuccessPkIds().get(0);
		created.add(new Object[] { entity, id });
		return id;
	}

	private String publishWithInput(Object... kv) throws Exception {
		String path = DataCopyApiTest.publish(entity, P, kv);
		api = DataCopyApiTest.id(entity, P);
		DynamicObject o = BusinessDataServiceHelper.loadSingle(api, entity);
		// Both API kinds take one string input named who, added after publishing and saved back
		// onto the API.
		DynamicObject in = o.getDynamicObjectCollection("inputs").addNew();
		in.set("input_field", "who");
		in.set("input_data_type", "string");
		kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] { o });
		return path;
	}

	@Test
	public void externalApiCallsTheServiceOfItsLink() throws Exception {
		long link = save("isc_database_link", "{number:'" + P + "_link', name:'l', database_type:'self', state:'S'}");
		long ds = save("isc_data_source", "{number:'" + P + "_ds', name:'d', dblink:" + link + "}");
		entity = "isc_apic_for_external_api";
		String path = publishWithInput("group", ds, "service", "xapi://bos." + SVC + ".hello");
		ApiResult r = Launcher.api(path + "?caller=t", "{\"who\":\"ext\"}");
		assertTrue(r.getMessage(), r.getSuccess());
		// "hello " plus "ext", as returned by Echo.hello.
		assertEquals("hello ext", String.valueOf(r.getData()));
		assertEquals("S", DataCopyApiTest.logState(api));
	}

	@Test
	public void microServiceApiCallsTheHostService() throws Exception {
		entity = "isc_apic_mservice";
		String path = publishWithInput("service_type", "bos", "appid", "bos", "service_name", SVC, "method", "hello");
		ApiResult r = Launcher.api(path, "{\"who\":\"ms\"}");
		assertTrue(r.getMessage(), r.getSuccess());
		assertEquals("hello ms", r.getData());
		assertEquals("S", DataCopyApiTest.logState(api));
	}
}
