/*
 * Runs one-node flows over the DcFixture's self link and checks what each data node writes to the
 * target or returns in its variables. setUp fills the source once for the whole class with three
 * rows of quantity 1, 5 and 9 and adds the scope filter fqty >= minq, so tests differ mainly in
 * the minq they pass; @Before empties only the target. run() wires start to the node, releases,
 * starts and waits for completion, returning the output variables; the PostgreSQL retriever test
 * builds its flow by hand because it runs without a process instance.
 */
package kd.isc.iscb.platform.core.sf;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.dc.DcFixture;

/** Nodes that work on local data: data copy (scheme, trigger), data conversion, field mapping, value conversion, data retriever. */
public class SfDataNodeTest {
	private static final String P = "SfDataNodeTest";
	private static DcFixture dc;
	private static long intType, strType, anyType;

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.startEngine();
		dc = new DcFixture(P, "self");
		dc.scheme("fqty", "ResumeOnError");
		dc.addFilter("fqty", ">=", "minq");
		dc.insertSource(new Object[] { 1L, "a", 1 }, new Object[] { 2L, "b", 5 }, new Object[] { 3L, "c", 9 });
		intType = simpleType("integer");
		strType = simpleType("string");
		anyType = simpleType("variant");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		SfFixture.cleanUp();
		dc.close();
	}

	@Before
	public void emptyTarget() throws Exception {
		TestHost.update("DELETE FROM " + dc.tar);
	}

	/**
	 * Builds the {var: alias} form the node fields below use to point at a scheme by number or at
	 * a flow variable.
	 */
	private static Map<String, Object> ref(String alias) {
		return Collections.<String, Object>singletonMap("var", alias);
	}

	private static Map<String, Object> entry(Object... kv) {
		return DcFixture.map(kv);
	}

	/** Runs start → node; gives the outputs of the completed process. */
	private static Object run(String name, Map<String, Object> node, Object[] res, Object[] inputs, Object[]... vars) throws Exception {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		@SuppressWarnings("unchecked")
		Map<String, Object> nodes = (Map<String, Object>) d.get("nodes");
		node.put("id", "n");
		node.put("title", "n");
		nodes.put("n", node);
		link(d, "start", "n", null);
		long released = release(P + name, "MANUAL", d, res, vars);
		long proc = ServiceFlowEngine.createAndStart(released, inputs);
		String state = waitFor(proc, "Complete");
		// The assertion message is the stored error text of the process, shown when it fails to
		// complete.
		assertEquals(String.valueOf(TestHost.query("SELECT ferror_message FROM t_isc_sf_proc_inst WHERE fid = ?", proc).get(0).get("ferror_message")),
				"Complete", state);
		return ServiceFlowHelper.getState(proc).get("output");
	}

	/** A DataCopy node on a scheme runs the copy with the parameter from a variable and gives the source and target keys. */
	@Test
	public void dataCopySchemeNodeCopiesWithParameter() throws Exception {
		Map<String, Object> n = entry("type", "DataCopy", "schema_type", "isc_data_copy", "schema", ref(dc.p + "_dc"), "src_var", "src",
				"tar_var", "tar", "param_entries", Arrays.asList(entry("params_name", "minq", "params_var", "x")));
		// Started with x = 5, minq becomes 5 and fqty >= 5 keeps fid 2 and 3 of the three source
		// rows, so the target holds those two and tar has two keys.
		Object out = run("dcs", n, new Object[] { "isc_data_copy", dc.schema }, new Object[] { 5 }, new Object[] { "x", intType, true, false },
				new Object[] { "src", anyType, false, true, true }, new Object[] { "tar", anyType, false, true, true });
		assertEquals(Arrays.asList("2:b:5", "3:c:9"), dc.target());
		assertEquals(2, ((List<?>) ((Map<?, ?>) out).get("tar")).size());
	}

	/** A DataCopy node on a trigger runs it synchronously with the parameter and gives the execution id and its state. */
	@Test
	public void dataCopyTriggerNodeRunsTrigger() throws Exception {
		// params_var holds an expression here: with x = 5, minq is 6 and only fid 3 (quantity 9)
		// passes the filter.
		Map<String, Object> n = entry("type", "DataCopy", "schema_type", "isc_data_copy_trigger", "schema", ref(dc.p + "_tr"),
				"execution_var", "exe", "state_var", "state", "param_entries", Arrays.asList(entry("params_name", "minq", "params_var", "x + 1")));
		Map<?, ?> out = (Map<?, ?>) run("dct", n, new Object[] { "isc_data_copy_trigger", dc.trigger }, new Object[] { 5 },
				new Object[] { "x", intType, true, false }, new Object[] { "exe", strType, false, true }, new Object[] { "state", strType, false, true });
		assertEquals(Arrays.asList("3:c:9"), dc.target());
		assertEquals("S", String.valueOf(dc.waitForExecution(out.get("exe")).get("fstate")).trim());
		assertEquals("S", out.get("state"));
	}

	/** A DataConversion node maps rows of a variable through a scheme (DataCopyOpenApi.transferBySchema). */
	@Test
	public void dataConversionNodeMapsRowsByScheme() throws Exception {
		Map<String, Object> n = entry("type", "DataConversion", "data_copy", dc.p + "_dc", "src_var", "rows", "tar_var", "out");
		// The extra column is not in the scheme, so the converted row must drop it while keeping
		// fid, fname and fqty.
		Map<String, Object> row = entry("fid", 4, "fname", "d", "fqty", 3, "extra", "x");
		Object out = run("conv", n, new Object[] { "isc_data_copy", dc.schema }, new Object[] { Collections.singletonList(row) },
				new Object[] { "rows", anyType, true, false, true }, new Object[] { "out", anyType, false, true, true });
		Map<?, ?> r = (Map<?, ?>) ((List<?>) ((Map<?, ?>) out).get("out")).get(0);
		// Copied into a TreeMap so the keys print in sorted order whatever map the node returns.
		assertEquals("{fid=4, fname=d, fqty=3}", new TreeMap<Object, Object>(r).toString());
	}

	/** A FieldMapping node maps a source object to a target object field by field, with fixed values. */
	@Test
	public void fieldMappingNodeMapsObject() throws Exception {
		// fid and fname are copied by name; fqty takes the fixed value 7, so the input's quantity
		// 1 is overridden.
		Map<String, Object> n = entry("type", "FieldMapping", "source_schema", ref("src"), "target_schema", ref("tar"), "is_safe_mode", true,
				"mapping_entries", Arrays.asList(entry("mapping_src_column", "fid", "mapping_tar_column", "fid"),
						entry("mapping_src_column", "fname", "mapping_tar_column", "fname"), entry("mapping_tar_column", "fqty", "fixed_value", "7")));
		// The variable types are category:id strings, which release() splits to type src and tar
		// by the source and target metadata; no resources are needed.
		Object out = run("fm", n, new Object[0], new Object[] { entry("fid", 5, "fname", "e", "fqty", 1) },
				new Object[] { "src", "isc_metadata_schema:" + dc.srcMeta, true, false }, new Object[] { "tar", "isc_metadata_schema:" + dc.tarMeta, false, true });
		assertEquals("{fid=5, fname=e, fqty=7}", new TreeMap<Object, Object>((Map<?, ?>) ((Map<?, ?>) out).get("tar")).toString());
	}

	/** A ValueConversion node converts a variable through a value conversion rule into another. */
	@Test
	public void valueConversionNodeAppliesRule() throws Exception {
		// A table rule, saved with the fixture's data source as both source and target, whose
		// table maps A to 1 and B to 2.
		long rule = dc.save("isc_value_conver_rule", DcFixture.map("number", P + "_rule", "name", P, "rule_type", "tlb", "tlb", "A:1;\nB:2;",
				"source_data_source", dc.ds, "target_data_source", dc.ds));
		Map<String, Object> n = entry("type", "ValueConversion", "entryentity",
				Arrays.asList(entry("src_var", "code", "tar_var", "val", "value_conver_rule", P + "_rule")));
		// Input code = B converts through the rule to val = "2", the only output variable.
		Object out = run("vc", n, new Object[] { "isc_value_conver_rule", rule }, new Object[] { "B" }, new Object[] { "code", strType, true, false },
				new Object[] { "val", strType, false, true });
		assertEquals(Collections.singletonMap("val", "2"), out);
	}

	/** A DataRetriever node queries a table of a PostgreSQL link with a filter from a variable and a sort into a list variable. */
	@Test
	public void dataRetrieverNodeQueriesPostgreSql() throws Exception {
		DcFixture pg = new DcFixture(P + "Pg", "PostgreSQL");
		try {
			pg.insertSource(new Object[] { 1L, "a", 1 }, new Object[] { 2L, "b", 5 }, new Object[] { 3L, "c", 9 });
			// Here data_schema names the source table together with its metadata id, and
			// assignment_var the list variable receiving the rows.
			Map<String, Object> node = entry("type", "DataRetriever", "data_schema", entry("var", pg.src, "id", pg.srcMeta), "assignment_var",
					ref("rows"), "retriever_entries", Arrays.asList(entry("field", "fid"), entry("field", "fname")),
					"filter_entries", Arrays.asList(entry("filter_column", "fqty", "filter_compare", ">=", "filter_value", "x")),
					"sort_entries", Arrays.asList(entry("sort_field", "fid", "sort_mode", "desc")));
			Map<String, Object> d = new LinkedHashMap<String, Object>();
			node(d, "start", "ManualStarter");
			node.put("id", "get");
			node.put("title", "get");
			@SuppressWarnings("unchecked")
			Map<String, Object> nodes = (Map<String, Object>) d.get("nodes");
			nodes.put("get", node);
			link(d, "start", "get", null);
			// Only x (input) and rows (output list) are variables; the source metadata is the
			// resource the node queries.
			long released = release(P + "get", "MANUAL", d, new Object[] { "isc_metadata_schema", pg.srcMeta }, new Object[] { "x", intType, true, false },
					new Object[] { "rows", anyType, false, true, true });
			Object[] out;
			// The license flag is pushed only around the run and popped in finally.
			ConnectionManager.pushResLicense(true);
			try {
				out = ServiceFlowEngine.executeWithoutProcInst(released, new Object[] { 5 }, new HashMap<String, Object>());
			} finally {
				ConnectionManager.popResLicense();
			}
			// x = 5 keeps fid 2 and 3, sorted by fid descending and cut to the two retrieved
			// fields; rows is the only output, so it sits at index 0.
			assertEquals("[{fid=3, fname=c}, {fid=2, fname=b}]", String.valueOf(out[0]));
		} finally {
			pg.close();
		}
	}
}
