/*
 * Saves a data copy fixture and an isc_hub link. Through a connection on that link, it checks that
 * the fixture's trigger, named "isc_data_copy_trigger/<p>_tr", is listed as an event resource. Its
 * description must carry that full name and OnRowSuccess and OnRowFailed among its events.
 * tearDown closes the fixture only if it was created.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.util.connector.server.MetaType;

/** The isc_hub link's catalogue: ISC's own resources as event sources, and the description of one (its events). */
public class HubMetaTest {
	private DcFixture fx;

	@After
	public void tearDown() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	@Test
	public void triggerIsListedAndDescribedAsEventSource() throws Exception {
		fx = new DcFixture("HubMeta", "self");
		fx.scheme("fqty", "ResumeOnError");
		long hub = fx.save("isc_database_link", DcFixture.map("number", "hubmeta_hub", "name", "hub", "database_type", "isc_hub", "state", "S"));
		String name = "isc_data_copy_trigger/" + fx.p + "_tr";
		try (ConnectionWrapper cn = ConnectionManager.getConnection(hub)) {
			assertEquals(MetaType.EVT_RSC, ConnectionManager.getMetaList(cn).get(name));
			// Only the first description returned is checked.
			Map<String, Object> meta = ConnectionManager.getEventSrc(cn, name).get(0);
			assertEquals(name, meta.get("full_name"));
			List<?> events = (List<?>) meta.get("events");
			assertTrue(String.valueOf(events), String.valueOf(events).contains("OnRowSuccess") && String.valueOf(events).contains("OnRowFailed"));
		}
	}
}
