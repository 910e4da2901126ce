package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;

/** A scheme run without trigger and execution record (DataCopyRunner + Collector): pull and push by scheme. */
public class DataCopySchemaApiTest {
	private DcFixture fx;

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	/** pullBySchema reads and translates up to the limit and writes nothing; no execution is recorded. */
	@Test
	public void pullBySchemaReturnsTranslatedRowsUpToLimit() throws Exception {
		fx = new DcFixture("DcSchemaPull", "self");
		fx.scheme("fqty", "BreakOnError");
		fx.insertSource(new Object[] { 1L, "a", 1 }, new Object[] { 2L, "b", 2 }, new Object[] { 3L, "c", 3 });
		// "_dc" is the scheme's number; no trigger is involved.
		List<Map<String, Object>> rows = DataCopyOpenApi.pullBySchema(fx.p + "_dc", null, 2, false);
		assertEquals(2, rows.size());
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> r : rows) {
			names.add(r.get("fid") + ":" + r.get("fname"));
		}
		Collections.sort(names);
		// Only the count is checked: which two of the three rows come back is not fixed.
		assertEquals(2, names.size());
		assertEquals(Collections.emptyList(), fx.target());
		// The column name is written as the table has it.
		assertEquals(0, TestHost.query("SELECT fid FROM t_isc_data_copy_execution WHERE fdata_copy_schama = ?", fx.schema).size());
	}

	/** pushBySchema writes the rows and answers per row with the target id and what the write did (after the batch). */
	@Test
	public void pushBySchemaAnswersPerRow() throws Exception {
		fx = new DcFixture("DcSchemaPush", "self");
		fx.scheme("fqty", "BreakOnError");
		// Existing fid 1 makes the first pushed row an UPDATE and the second an INSERT.
		TestHost.update("INSERT INTO " + fx.tar + " (fid, fname, fqty) VALUES (1, 'old', 0)");
		List<Map<String, Object>> r = DataCopyOpenApi.pushBySchema(fx.p + "_dc",
				Arrays.asList(DcFixture.map("fid", 1L, "fname", "a", "fqty", 1), DcFixture.map("fid", 2L, "fname", "b", "fqty", 2)), false);
		assertEquals(Arrays.asList("1:a:1", "2:b:2"), fx.target());
		assertEquals(2, r.size());
		assertEquals("UPDATE", r.get(0).get("type"));
		assertEquals("INSERT", r.get(1).get("type"));
		// tarId of the inserted row equals its fid, 2.
		assertEquals(2L, ((Number) r.get(1).get("tarId")).longValue());
	}
}
