/*
 * Creates a simple value type named integer and a two-node service flow whose variable qty is
 * input and total is output, then releases the flow. Each test saves its own API on that flow,
 * numbered as P plus a suffix, and checks its exported documents. tearDown deletes every API by
 * the P prefix, then the flow's released rows and their language rows, its variables, its language
 * rows, the flow and the type. setUp runs once, so both tests share the flow.
 */
package kd.isc.iscb.platform.core.connector.apic;

import static org.junit.Assert.assertTrue;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForServiceFlowAPI;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportServiceFlowApiToXml;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.misc.Json;

/** Documents of a service-flow API (input qty, output total): PDF, Word XML, and the Word XML of its asynchronous form. */
public class ServiceFlowApiDocTest {
	private static final String P = "SfApiDocTest";
	private static long type, flow;

	@BeforeClass
	public static void setUp() {
		TestHost.boot();
		// Both flow variables point at this type's id.
		DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_type_simple_value");
		t.set("number", "integer");
		t.set("name", "integer");
		SaveServiceHelper.save(new DynamicObject[] { t });
		type = t.getLong("id");
		Map<String, Object> nodes = new LinkedHashMap<String, Object>();
		nodes.put("start", node("start", "ManualStarter"));
		nodes.put("end", node("end", "End"));
		// A single transition from start to end. Nodes and links are maps keyed by id, and
		// LinkedHashMap keeps their insertion order when serialized.
		Map<String, Object> link = node("start-end", "NormalTransition");
		link.put("from", "start");
		link.put("to", "end");
		Map<String, Object> diagram = new LinkedHashMap<String, Object>();
		diagram.put("nodes", nodes);
		diagram.put("links", java.util.Collections.singletonMap("start-end", link));
		DynamicObject f = BusinessDataServiceHelper.newDynamicObject("isc_service_flow");
		f.set("number", P);
		f.set("name", P);
		f.set("enable", "1");
		f.set("init_mode", "MANUAL");
		f.set("loglevel", "INFO");
		// The diagram is stored as a JSON string of the nodes and links maps.
		f.set("diagram", Json.toString(diagram));
		DynamicObjectCollection vars = f.getDynamicObjectCollection("variables");
		for (String v : new String[] { "qty", "total" }) {
			DynamicObject r = vars.addNew();
			r.set("var_name", v);
			r.set("var_category", "isc_type_simple_value");
			r.set("var_type_id", type);
			// qty is input only and total is output only, giving one input and one output for the
			// documents.
			r.set("is_input", v.equals("qty"));
			r.set("is_output", v.equals("total"));
		}
		SaveServiceHelper.save(new DynamicObject[] { f });
		flow = f.getLong("id");
		// Release takes the saved id, so it must follow the save.
		ServiceFlowReleaser.releaseDefine(flow);
	}

	/**
	 * Builds a diagram node whose title repeats its id.
	 */
	private static Map<String, Object> node(String id, String type) {
		Map<String, Object> n = new LinkedHashMap<String, Object>();
		n.put("id", id);
		n.put("title", id);
		n.put("type", type);
		return n;
	}

	@AfterClass
	public static void tearDown() throws Exception {
		// The pattern P% matches both the _sync and the _asyn API records.
		TestHost.update("DELETE FROM t_iscb_apic_by_sf_l WHERE fid IN (SELECT fid FROM t_iscb_apic_by_sf WHERE fnumber LIKE ?)", P + "%");
		TestHost.update("DELETE FROM t_iscb_apic_by_sf WHERE fnumber LIKE ?", P + "%");
		TestHost.update("DELETE FROM t_isc_service_flow_r_l WHERE fid IN (SELECT fid FROM t_isc_service_flow_r WHERE fflow_id = ?)", flow);
		// Each entry is a table and its key column; the loop appends = ? and binds the flow id.
		// Released rows are matched by fflow_id, and the main flow row goes last.
		for (String t : new String[] { "t_isc_service_flow_r WHERE fflow_id", "t_isc_service_flow_var WHERE fid", "t_isc_service_flow_l WHERE fid",
				"t_isc_service_flow WHERE fid" }) {
			TestHost.update("DELETE FROM " + t + " = ?", flow);
		}
		TestHost.update("DELETE FROM t_isc_type_simple_value_l WHERE fid = ?", type);
		TestHost.update("DELETE FROM t_isc_type_simple_value WHERE fid = ?", type);
	}

	/**
	 * Saves an API on the released flow, named DocOf plus the number, and reloads it as stored;
	 * asyn picks the synchronous or asynchronous form.
	 */
	private static DynamicObject api(String number, boolean asyn) {
		DynamicObject a = BusinessDataServiceHelper.newDynamicObject("isc_apic_by_sf");
		a.set("number", number);
		a.set("name", "DocOf" + number);
		a.set("service_flow", flow);
		a.set("asyn", asyn);
		SaveServiceHelper.save(new DynamicObject[] { a });
		return BusinessDataServiceHelper.loadSingle(a.getPkValue(), "isc_apic_by_sf");
	}

	private static void assertHas(String doc, String... parts) {
		for (String s : parts) {
			assertTrue(s + " in\n" + doc, doc.contains(s));
		}
	}

	@Test
	public void syncApiDocuments() throws Exception {
		DynamicObject api = api(P + "_sync", false);
		assertHas(DocText.pdf(ExportDocForServiceFlowAPI.generateDoc(api)), "DocOf" + P + "_sync", "qty", "total");
		String xml = DocText.xml(new ExportServiceFlowApiToXml(api).exportFile());
		assertHas(xml, ">DocOf" + P + "_sync<", "/kapi/app/iscb/sf_" + P + "_sync", ">qty<", "\"qty\"");
		// Only text after the first >输出< marker is searched. The output section must show an
		// output element and the total field, both bare and quoted.
		assertHas(xml.substring(xml.indexOf(">输出<")), ">output<", "total<", "\"total\"");
	}

	@Test
	public void asynApiDocumentsTheResultQuery() throws Exception {
		DynamicObject api = api(P + "_asyn", true);
		String xml = DocText.xml(new ExportServiceFlowApiToXml(api).exportFile());
		// The asynchronous document must show the input qty, the SFApiOutputDispatcher path, a
		// state element, the total field and a quoted complete value.
		assertHas(xml, ">qty<", "/kapi/app/iscb/SFApiOutputDispatcher", ">state<", "total<", "\"complete\"");
	}
}
