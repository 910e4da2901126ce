/*
 * Drives DataLoader and DataComp nodes against the tables of a DcFixture and checks both the rows
 * written and the variables the flow outputs. Each test builds a one-node flow through flow(),
 * which wires a ManualStarter to the node and releases it with the given resources and variables.
 * run() then starts it and waits for completion, while the PostgreSQL and bad-row cases call
 * executeWithoutProcInst directly. The @Before step empties the source and target tables so every
 * test begins from its own rows.
 */
package kd.isc.iscb.platform.core.sf;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.except.IscBizException;

/** The DataLoader node (writes a variable's rows through an integration object) and the DataComp node (runs a comparison). */
public class SfDataLoadCompTest {
	private static final String P = "SfDataLoadCompTest";
	private static DcFixture dc;
	private static long anyType, intType;

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.startEngine();
		dc = new DcFixture(P, "self");
		dc.scheme("fqty", "ResumeOnError");
		anyType = simpleType("variant");
		intType = simpleType("integer");
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		SfFixture.cleanUp();
		dc.close();
	}

	@Before
	public void empty() throws Exception {
		TestHost.update("DELETE FROM " + dc.src);
		TestHost.update("DELETE FROM " + dc.tar);
	}

	/** Releases start → node n with the resource and variables; gives the released id. */
	private static long flow(String name, Map<String, Object> node, Object[] res, Object[]... vars) {
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node.put("id", "n");
		node.put("title", "n");
		@SuppressWarnings("unchecked")
		Map<String, Object> nodes = (Map<String, Object>) d.get("nodes");
		nodes.put("n", node);
		link(d, "start", "n", null);
		return release(P + name, "MANUAL", d, res, vars);
	}

	/** Runs a process of the released flow to completion; gives the outputs. */
	private static Map<?, ?> run(long released, Object... inputs) throws Exception {
		long proc = ServiceFlowEngine.createAndStart(released, inputs);
		String state = waitFor(proc, "Complete");
		// The message is the process's stored error text, so a failing node shows why instead of
		// just the wrong state.
		assertEquals(String.valueOf(TestHost.query("SELECT ferror_message FROM t_isc_sf_proc_inst WHERE fid = ?", proc).get(0).get("ferror_message")),
				"Complete", state);
		return (Map<?, ?>) ServiceFlowHelper.getState(proc).get("output");
	}

	/** A flow whose DataLoader node saves the list variable rows through the target meta of f (fid as key), ids into ids. */
	private static long loaderFlow(String name, DcFixture f) throws Exception {
		// Pre-seeds row fid 1, so saving ROWS updates it while fid 2 is inserted; the candidate
		// key fid is what matches them.
		TestHost.update("INSERT INTO " + f.tar + " VALUES (1, 'old', 0)");
		Map<String, Object> n = DcFixture.map("type", "DataLoader", "data_schema", String.valueOf(f.tarMeta), "tar_var", "rows",
				"tar_ids_output_var", "ids", "actions", Collections.emptyList(), "candidateKeys",
				Arrays.asList(DcFixture.map("candidate_key", "fid")));
		// rows is an input list (a fifth element makes a variable an array) and ids an output
		// list; the target meta is the one resource.
		return flow(name, n, new Object[] { "isc_metadata_schema", f.tarMeta }, new Object[] { "rows", anyType, true, false, true },
				new Object[] { "ids", anyType, false, true, true });
	}

	private static final List<Map<String, Object>> ROWS = Arrays.asList(DcFixture.map("fid", 1, "fname", "a", "fqty", 4),
			DcFixture.map("fid", 2, "fname", "b", "fqty", 5));

	/** A DataLoader node on a self link saves the rows of a variable into the table (update of 1, insert of 2) and gives their ids. */
	@Test
	public void dataLoaderSavesRowsAndGivesIds() throws Exception {
		// ROWS is one List, so it fills the single input rows; afterwards 1:old:0 has become
		// 1:a:4.
		Map<?, ?> out = run(loaderFlow("load", dc), ROWS);
		assertEquals(Arrays.asList("1:a:4", "2:b:5"), dc.target());
		assertEquals("[1, 2]", String.valueOf(out.get("ids")));
	}

	/** The same over a PostgreSQL link (licensed), run without a process instance. */
	@Test
	public void dataLoaderOnPostgreSql() throws Exception {
		DcFixture pg = new DcFixture(P + "Pg", "PostgreSQL");
		try {
			long released = loaderFlow("pgload", pg);
			Object[] out;
			// The license flag is pushed just for the run and popped in finally, so a failure
			// cannot leave it set for later tests.
			ConnectionManager.pushResLicense(true);
			try {
				out = ServiceFlowEngine.executeWithoutProcInst(released, new Object[] { ROWS }, new HashMap<String, Object>());
			} finally {
				ConnectionManager.popResLicense();
			}
			assertEquals(Arrays.asList("1:a:4", "2:b:5"), pg.target());
			// Without a process instance the outputs come back in an array; ids is the only output
			// variable, hence index 0.
			assertEquals("[1, 2]", String.valueOf(out[0]));
		} finally {
			pg.close();
		}
	}

	/** A row the table refuses stops the node (BreakOnError): rows before it stay, the error carries the refused row. */
	@Test
	public void dataLoaderBreaksOnBadRow() throws Exception {
		long released = loaderFlow("bad", dc);
		// Only row 4 differs from the others: its fname is 60 x characters, which is what makes
		// the table refuse it.
		List<Map<String, Object>> rows = Arrays.asList(DcFixture.map("fid", 3, "fname", "c", "fqty", 1),
				DcFixture.map("fid", 4, "fname", new String(new char[60]).replace('\0', 'x'), "fqty", 1), DcFixture.map("fid", 5, "fname", "e", "fqty", 1));
		try {
			ServiceFlowEngine.executeWithoutProcInst(released, new Object[] { rows }, new HashMap<String, Object>());
			fail("bad row saved");
		} catch (IscBizException e) {
			assertTrue(String.valueOf(e.getData()), String.valueOf(e.getData()).contains("\"fid\":4"));
		}
		// Row 3, before the refused row, was saved; row 5, after it, was not; 1:old:0 is the row
		// loaderFlow inserted.
		assertEquals(Arrays.asList("1:old:0", "3:c:1"), dc.target());
	}

	/** A DataComp node passes its input to the comparison's parameter (scope fqty >= minq), runs it synchronously, gives the state and the missing source rows. */
	@Test
	public void dataCompNodeRunsComparison() throws Exception {
		// Source quantities 1, 2 and 3 against a target that already holds only fid 8.
		dc.insertSource(new Object[] { 7L, "x", 1 }, new Object[] { 8L, "y", 2 }, new Object[] { 9L, "z", 3 });
		TestHost.update("INSERT INTO " + dc.tar + " VALUES (8, 'y', 2)");
		// Starts at 0 so the finally block can run even if the save fails before an id exists.
		long comp = 0;
		try {
			DynamicObject c = BusinessDataServiceHelper.newDynamicObject("isc_data_comp");
			c.set("number", P + "_comp");
			c.set("name", P);
			c.set("strategy", "CheckExist");
			c.set("data_copy", dc.schema);
			DynamicObject pe = c.getDynamicObjectCollection("params_entryentity").addNew();
			pe.set("param_name", "minq");
			pe.set("param_type", "integer");
			DynamicObject f = c.getDynamicObjectCollection("data_scope").addNew();
			f.set("filter_column", "fqty");
			f.set("filter_compare", ">=");
			f.set("filter_value_var", "minq");
			CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_data_comp", new DynamicObject[] { c }, OperateOption.create()));
			comp = c.getLong("id");
			// Binds the comparison's parameter minq to the flow variable x; missing receives the
			// source rows absent from the target and st the run state.
			Map<String, Object> n = DcFixture.map("type", "DataComp", "schema", P + "_comp", "input",
					Collections.singletonMap("1", DcFixture.map("param_name", "minq", "param_var", "x")), "src_data_var", "missing", "state_var", "st");
			// With x = 2 the scope fqty >= 2 keeps fid 8 and 9, so total is 2, and only 9 lacks a
			// target row, so it is the first missing row.
			Map<?, ?> out = run(flow("comp", n, new Object[] { "isc_data_comp", comp }, new Object[] { "x", intType, true, false },
					new Object[] { "missing", anyType, false, true, true }, new Object[] { "st", anyType, false, true }), 2);
			Map<?, ?> st = (Map<?, ?>) out.get("st");
			assertEquals(String.valueOf(st), "P", String.valueOf(st.get("state")));
			assertEquals(2, ((Number) st.get("total")).intValue());
			assertEquals(String.valueOf(out.get("missing")), 9, ((Number) ((Map<?, ?>) ((List<?>) out.get("missing")).get(0)).get("fid")).intValue());
		} finally {
			// Execution rows are found by a subquery on t_isc_data_comp_exe, so that table is
			// deleted last: removing it first would leave the detail, param and scope rows with
			// nothing to match.
			String exe = "SELECT fid FROM t_isc_data_comp_exe WHERE fdata_comp = " + comp;
			TestHost.update("DELETE FROM t_isc_data_comp_exe_det WHERE fdata_comp_exe IN (" + exe + ")");
			for (String t : new String[] { "t_isc_data_comp_exe_param", "t_isc_data_comp_exe_scope", "t_isc_data_comp_exe" }) {
				TestHost.update("DELETE FROM " + t + " WHERE fid IN (" + exe + ")");
			}
			// The comparison definition goes last, after its execution rows.
			DeleteServiceHelper.delete("isc_data_comp", new QFilter[] { new QFilter("id", "=", comp) });
		}
	}
}
