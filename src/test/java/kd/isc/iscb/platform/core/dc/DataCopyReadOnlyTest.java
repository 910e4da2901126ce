package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** Runs that give the rows back instead of (or besides) writing: translate, query, executeBySchema; and the id lookups after a run. */
public class DataCopyReadOnlyTest {
	private DcFixture fx;

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	/**
	 * Sorted, so the comparison does not depend on the order the rows come back in.
	 */
	private static List<String> rows(Object data) {
		List<String> list = new ArrayList<String>();
		for (Object o : (List<?>) data) {
			Map<?, ?> m = (Map<?, ?>) o;
			list.add(m.get("fid") + ":" + m.get("fname") + ":" + m.get("fqty"));
		}
		Collections.sort(list);
		return list;
	}

	/** The scheme, its quantity mapped by the script <% src.fqty * 10 %>. */
	private void tenfold() {
		fx.scheme("fqty", "ResumeOnError");
		kd.bos.dataentity.entity.DynamicObject s = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(fx.schema, "isc_data_copy");
		// This relies on the third mapping entry being the one for fqty.
		s.getDynamicObjectCollection("mapping_entries").get(2).set("fixed_value", "<% src.fqty * 10 %>");
		fx.save(s);
	}

	/** translate maps the given rows by the scheme (fqty → fqty*10) and writes nothing. */
	@Test
	public void translateMapsRowsWithoutWriting() throws Exception {
		fx = new DcFixture("DcTranslate", "self");
		tenfold();
		// fqty 2 maps to 2 * 10 = 20.
		Map<String, Object> r = DataCopyOpenApi.translate(fx.p + "_tr", Arrays.asList(DcFixture.map("fid", 1L, "fname", "a", "fqty", 2)));
		assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		assertEquals(Arrays.asList("1:a:20"), rows(r.get("data")));
		assertEquals(Collections.emptyList(), fx.target());
	}

	/** query reads the source with the trigger's filter parameter: raw rows, or translated ones; nothing is written. */
	@Test
	public void queryReadsFilteredSource() throws Exception {
		fx = new DcFixture("DcQuery", "self");
		tenfold();
		fx.addFilter("fqty", ">=", "minqty");
		fx.insertSource(new Object[] { 1L, "a", 1 }, new Object[] { 2L, "b", 5 });
		// minqty 2 with ">=" keeps only row 2 (fqty 5); false gives it raw (5), true translated (5
		// * 10 = 50).
		Map<String, Object> r = DataCopyOpenApi.query(fx.p + "_tr", DcFixture.map("minqty", 2), false);
		assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
		assertEquals(Arrays.asList("2:b:5"), rows(r.get("data")));
		r = DataCopyOpenApi.query(fx.p + "_tr", DcFixture.map("minqty", 2), true);
		assertEquals(Arrays.asList("2:b:50"), rows(r.get("data")));
		assertEquals(Collections.emptyList(), fx.target());
	}

	/** executeBySchema reads (up to the limit), maps and writes, answering per row. */
	@Test
	public void executeBySchemaCopiesUpToLimit() throws Exception {
		fx = new DcFixture("DcExecSchema", "self");
		fx.scheme("fqty", "ResumeOnError");
		fx.insertSource(new Object[] { 1L, "a", 1 }, new Object[] { 2L, "b", 2 }, new Object[] { 3L, "c", 3 });
		// Limit 2 of three source rows: two answers and two target rows.
		List<Map<String, Object>> r = DataCopyOpenApi.executeBySchema(fx.p + "_dc", null, 2, false);
		assertEquals(r.toString(), 2, r.size());
		assertEquals(2, fx.target().size());
		assertEquals("INSERT", String.valueOf(r.get(0).get("type")));
	}

	/** With oid mappings and the relation log on, a run records them: lookupTargetOid and findLastLog find the copied row. */
	@Test
	public void oidMappingAndRelationLogAreFound() throws Exception {
		fx = new DcFixture("DcOid", "self");
		fx.scheme("fqty", "ResumeOnError", "record_oid_mappings", true, "record_oid_log", true);
		fx.insertSource(new Object[] { 4L, "d", 4 });
		try {
			Map<String, Object> r = DataCopyOpenApi.syncExecute(fx.p + "_tr", null);
			assertEquals(r.toString(), Boolean.TRUE, r.get("success"));
			String link = fx.p + "_link";
			// The self link copies fid unchanged, so source id "4" maps to target oid "4".
			Map<String, Object> oid = DataCopyOpenApi.lookupTargetOid("4", link, fx.src, link, fx.tar);
			assertEquals(oid.toString(), "4", oid.get("target_oid"));
			Map<String, Object> log = DataCopyOpenApi.findLastLog(link, fx.tar, "4");
			assertEquals(log.toString(), Boolean.TRUE, log.get("success"));
			assertEquals(fx.trigger, log.get("trigger"));
			assertEquals(String.valueOf(r.get("execution_id")), String.valueOf(log.get("task_id")));
		} finally {
			kd.isc.iscb.platform.core.TestHost.update("DELETE FROM t_iscb_oid_lookup WHERE fsource_system = ?", fx.link);
			kd.isc.iscb.platform.core.TestHost.update("DELETE FROM t_iscb_bill_log_relation WHERE fsystem = ?", fx.link);
		}
	}
}
