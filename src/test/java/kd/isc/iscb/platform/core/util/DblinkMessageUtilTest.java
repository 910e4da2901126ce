/*
 * Checks the hourly limit on database-link notices by passing a link marked failed to
 * DblinkMessageUtil.checkAndSendMessage three times. After each call it reads the last-sent time
 * kept under the notice id. The second call, made right after the first, must leave that time
 * unchanged. After DblinkMessageUtil.enable on the notice, the third call must move it forward.
 */
package kd.isc.iscb.platform.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import kd.bos.entity.cache.AppCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.dt.D;

/** Connection notices: a broken link is notified at most once an hour per notice (last time kept in AppCache ISCB_NF). */
public class DblinkMessageUtilTest {
	private DcFixture fx;
	private String notice;

	@After
	public void cleanUp() throws Exception {
		DblinkMessageUtil.disable(notice);
		fx.close();
	}

	/**
	 * D.l turns a missing entry into 0, so the first assertion fails when no send time was
	 * recorded.
	 */
	private long last() {
		return D.l(AppCache.get("ISCB_NF").get(notice, Long.class));
	}

	@Test
	public void brokenLinkIsNotifiedOnceAnHour() throws Exception {
		fx = new DcFixture("DblinkMsgTest", "self");
		notice = String.valueOf(fx.save("isc_link_notification", DcFixture.map("number", fx.p + "_n", "name", "n", "dblink", fx.link, "state", "1",
				"person", "Tom(42)", "outsideperson", "Tom,13800000000", "msg_title", "t", "msg_content", "#{name} #{state}")));
		kd.bos.dataentity.entity.DynamicObject link = BusinessDataServiceHelper.loadSingle(fx.link, "isc_database_link");
		link.set("state", "F");
		DblinkMessageUtil.checkAndSendMessage(link, new IllegalStateException("down"));
		long first = last();
		assertTrue(first > 0);
		// The 5 ms pause makes any new timestamp strictly larger, so an unchanged value shows that
		// the second call sent nothing.
		Thread.sleep(5);
		DblinkMessageUtil.checkAndSendMessage(link, new IllegalStateException("down"));
		assertEquals(first, last());
		DblinkMessageUtil.enable(notice);
		DblinkMessageUtil.checkAndSendMessage(link, new IllegalStateException("down"));
		assertTrue(last() > first);
	}
}
