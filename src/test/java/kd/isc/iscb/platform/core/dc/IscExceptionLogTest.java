/*
 * Checks the system error log through IscExceptionLog. Two saves for the same type and id must
 * leave one row whose error count is 2 and whose message tag holds the later error. After a
 * delete, the query must return null. The @After hook removes every row of this test's type, so a
 * failed assertion leaves no rows behind.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.util.db.DataRow;

/** The system error log: a second error of the same object updates its row and counts it; delete removes it. */
public class IscExceptionLogTest {
	private static final String TYPE = "IscExceptionLogTest";
	private static final long ID = 990_000_001L;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_sys_ex_log WHERE ftype = ?", TYPE);
	}

	@Test
	public void repeatedErrorIsCountedAndDeleted() throws Exception {
		TestHost.boot();
		IscExceptionLog.save(TYPE, ID, new IllegalStateException("first"));
		IscExceptionLog.save(TYPE, ID, new IllegalStateException("second"));
		DataRow r = IscExceptionLog.query(TYPE, ID);
		assertEquals(2, ((Number) r.get("ferror_count")).intValue());
		assertTrue(String.valueOf(r.get("fmessage_tag")), String.valueOf(r.get("fmessage_tag")).contains("second"));
		IscExceptionLog.delete(TYPE, ID);
		assertNull(IscExceptionLog.query(TYPE, ID));
	}
}
