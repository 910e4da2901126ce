/*
 * Inserts three rows into t_isc_data_copy_exec_log: a successful and a failed one in 2001, and a
 * successful one in 2002. With a range covering 2001, ClearLogQueryTask must put a count of one
 * under the table name in the PageCache. ClearLogDeleteTask must then delete only that row, leave
 * no error, set count to 100, and write a complete record with a total of 1 into
 * t_iscb_log_cleanup_log. The record's id is kept so @After can remove it.
 */
package kd.isc.iscb.platform.core.log;

import static org.junit.Assert.assertEquals;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.mvc.cache.PageCache;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;

/** Log cleaning (ClearLogDeleteTask, as the form starts it): deletes only successful rows inside the time range, and records the run. */
public class ClearLogTest {
	/**
	 * Fixed ids, so cleanup deletes exactly these rows.
	 */
	private static final long[] IDS = { 918000000000000101L, 918000000000000102L, 918000000000000103L };
	private long recordId;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_data_copy_exec_log WHERE fid IN (?, ?, ?)", IDS[0], IDS[1], IDS[2]);
		TestHost.update("DELETE FROM t_iscb_log_cleanup_log WHERE fid = ?", recordId);
	}

	@Test
	public void deletesSuccessfulRowsInRange() throws Exception {
		TestHost.boot();
		String sql = "INSERT INTO t_isc_data_copy_exec_log (fid, fstate, fcreated_time) VALUES (?, ?, ?)";
		TestHost.update(sql, IDS[0], "S", Timestamp.valueOf("2001-03-01 10:00:00"));
		TestHost.update(sql, IDS[1], "F", Timestamp.valueOf("2001-03-01 10:00:00"));
		TestHost.update(sql, IDS[2], "S", Timestamp.valueOf("2002-03-01 10:00:00"));
		PageCache page = new PageCache("ClearLogTest");
		// Runs from 2001-01-01 to 2001-12-31 at midnight, so both 2001 rows fall inside and the
		// 2002 row outside.
		List<Object> range = Arrays.asList(Timestamp.valueOf("2001-01-01 00:00:00"), Timestamp.valueOf("2001-12-31 00:00:00"));

		// The query task counts first and stores each table's count in the page cache under the
		// upper-case table name.
		new ClearLogQueryTask(range, Collections.singletonMap("x", LogEnum.COPYEXECLOG), false, page).run();
		// Only the successful 2001 row counts: the failed one is left out by state, and the 2002
		// one by date.
		assertEquals("1", page.get("T_ISC_DATA_COPY_EXEC_LOG"));

		new ClearLogDeleteTask(range, Collections.singletonMap("x", LogEnum.COPYEXECLOG), false, page).run();
		assertEquals(null, page.get("error"));
		assertEquals("100", page.get("count"));
		List<DataRow> left = TestHost.query("SELECT fid FROM t_isc_data_copy_exec_log WHERE fid IN (?, ?, ?) ORDER BY fid", IDS[0], IDS[1], IDS[2]);
		assertEquals(2, left.size());
		// The lowest remaining id is the failed row, so the successful 2001 row is the one that
		// went; the other row left is the 2002 one.
		assertEquals(IDS[1], ((Number) left.get(0).get("fid")).longValue());
		// Takes the newest cleanup record by start time as this run's record.
		DataRow rec = TestHost.query("SELECT fid, fstate, ftotal_count FROM t_iscb_log_cleanup_log ORDER BY fstart_time DESC").get(0);
		recordId = ((Number) rec.get("fid")).longValue();
		assertEquals("complete", rec.get("fstate"));
		assertEquals(1, ((Number) rec.get("ftotal_count")).intValue());
	}
}
