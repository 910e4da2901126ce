/*
 * Releases a manual flow whose script sets y = x + 1, runs it to completion and checks the one
 * message sent on completion. Messages are caught by a java.util.logging handler on the logger
 * named after MessageCenterServiceHelper, so each record published there counts as one sent
 * message. The handler is attached only after the flow and the notification are saved and the
 * cache is cleared. It is detached, and the test data deleted, after the test.
 */
package kd.isc.iscb.platform.core.util;

import static kd.isc.iscb.platform.core.sf.SfFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Test;

import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.sf.SfFixture;

/**
 * Flow notices: a notification (isc_flow_notification) on "Complete" sends, when a process of the flow completes, a
 * message with its formatted title/content to the fixed and the variable recipients. ISC records nothing itself; the
 * message handed to the host's message centre is what is checked.
 */
public class SfMessageUtilTest {
	private static final String P = "SfMessageUtilTest";
	private final List<String> sent = new ArrayList<String>();
	/**
	 * Collects each record's message text; flush and close have nothing to release.
	 */
	private final Handler h = new Handler() {
		public void publish(LogRecord r) {
			sent.add(r.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@After
	public void cleanUp() throws Exception {
		Logger.getLogger(MessageCenterServiceHelper.class.getName()).removeHandler(h);
		// Notification rows are found through the flow number P, so they are deleted before
		// SfFixture.cleanUp removes the flow rows that the subquery reads.
		TestHost.update("DELETE FROM t_isc_flow_notification WHERE fflow IN (SELECT fid FROM t_isc_service_flow WHERE fnumber = ?)", P);
		SfFixture.cleanUp();
	}

	@Test
	public void completedProcessSendsTheNotice() throws Exception {
		TestHost.startEngine();
		long intType = simpleType("integer");
		Map<String, Object> d = new LinkedHashMap<String, Object>();
		node(d, "start", "ManualStarter");
		node(d, "calc", "Script", "script", "y = x + 1;");
		node(d, "end", "End");
		chain(d, "start", "calc", "end");
		long released = release(P, "MANUAL", d, new long[0], new Object[] { "x", intType, true, false }, new Object[] { "y", intType, false, true });
		notice(lastFlow());
		// Clearing here, after the notification is saved, means later lookups read from the
		// database instead of from objects cached before the notification existed.
		CacheableObjectManager.clearCache();
		Logger.getLogger(MessageCenterServiceHelper.class.getName()).addHandler(h);
		// Passes 41 as the input x, so the script gives y = 42. y is the variable recipient, hence
		// users=[42], and the content template y=#{y} becomes y=42.
		run(released, "Complete", 41);
		// Polls every 100 ms for at most 5 s, stopping as soon as one message has been caught.
		for (long end = System.currentTimeMillis() + 5000; sent.isEmpty() && System.currentTimeMillis() < end; Thread.sleep(100)) {
		}
		// Requires exactly one message, so a second send on completion also fails the test.
		assertEquals(sent.toString(), 1, sent.size());
		String m = sent.get(0);
		assertTrue(m, m.contains("title=done " + P) && m.contains("content=y=42") && m.contains("users=[42]"));
	}

	private static void notice(long flow) {
		// The title template takes the process's flow number and so becomes "done
		// SfMessageUtilTest"; recipientvar_erp names the flow variable y as recipient.
		kd.bos.launcher.Launcher.save("isc_flow_notification", DcFixture.map("flow", flow, "status", "1", "execute", "Complete", "target_system",
				"COSMIC", "notice_method", "system_message", "recipientvar_erp", "y", "title", "done #{$process.flow.number}", "content", "y=#{y}"));
	}
}
