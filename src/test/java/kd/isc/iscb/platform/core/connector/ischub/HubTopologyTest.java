/*
 * Checks the up- and downstream lists that the hub topology classes report for a data copy scheme,
 * its trigger and its source metadata, each entry formatted as "type,id,enable". setUp builds a
 * fixture holding a scheme on PostgreSQL and makes its trigger event-driven, and the single test
 * then reads all three topologies from that state. tearDown closes the fixture.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.connector.ischub.topology.impl.IscTopologyDataCopy;
import kd.isc.iscb.platform.core.connector.ischub.topology.impl.IscTopologyMeta;
import kd.isc.iscb.platform.core.connector.ischub.topology.impl.IscTopologyTrigger;
import kd.isc.iscb.platform.core.dc.DcFixture;

/** The ISC hub topology: up/down streams ("type,id,enable") of an event-triggered data copy, its scheme and source object. */
public class HubTopologyTest {
	private DcFixture f;

	@Before
	public void setUp() throws Exception {
		f = new DcFixture("HubTopologyTest", "PostgreSQL");
		f.scheme("fqty", "ResumeOnError");
		// The trigger type is set directly in the table before the test builds any topology
		// object, so they all read the event type.
		TestHost.update("UPDATE t_isc_data_copy_trigger SET ftrigger_type = 'event' WHERE fid = ?", f.trigger);
	}

	@After
	public void tearDown() throws Exception {
		f.close();
	}

	@Test
	public void streamsOfSchemeTriggerAndObject() {
		// Expected entries: src for the source metadata, dc for the scheme and tr for the trigger,
		// each ending in 1 for enabled. Together they form the chain source metadata → trigger →
		// scheme.
		String src = "isc_metadata_schema," + f.srcMeta + ",1", dc = "isc_data_copy," + f.schema + ",1", tr = "isc_data_copy_trigger," + f.trigger + ",1";
		IscTopologyDataCopy scheme = new IscTopologyDataCopy(f.schema);
		assertEquals(Arrays.asList(tr), scheme.getUpStreamList());
		assertEquals(Arrays.asList(src, "isc_metadata_schema," + f.tarMeta + ",1"), scheme.getDownStreamList());
		IscTopologyTrigger trigger = new IscTopologyTrigger(f.trigger);
		assertEquals(Arrays.asList(src), trigger.getUpStreamList());
		assertEquals(Arrays.asList(dc), trigger.getDownStreamList());
		IscTopologyMeta meta = new IscTopologyMeta(f.srcMeta);
		assertEquals(Arrays.asList(dc), meta.getUpStreamList());
		// Only containment is checked here, so the source metadata may list other downstream
		// entries besides the trigger.
		assertTrue(meta.getDownStreamList().toString(), meta.getDownStreamList().contains(tr));
	}
}
