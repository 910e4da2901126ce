/*
 * Builds a data copy scheme over the self link with DcFixture and turns its trigger into an event
 * trigger with the given events. It then reads the trigger list that InitData.Bindings prepares
 * from the link's connection and keeps only the entries of the fixture's trigger. Other triggers
 * in the environment therefore cannot change the counts. The fixture is held in a field so the
 * @After hook closes it even when an assertion fails.
 */
package kd.isc.iscb.platform.core.dc;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.dc.s.InitData;
import kd.isc.iscb.util.bean.BatchTriggerInfo;
import kd.isc.iscb.util.bean.EachTriggerInfo;

/** The trigger inventory pushed at environment initialisation: enabled event triggers of a link with entity, events, requires. */
public class TriggerInventoryTest {
	private DcFixture fx;

	@After
	public void cleanUp() throws Exception {
		if (fx != null) {
			fx.close();
		}
	}

	/** An event trigger of a new scheme with the given events; the entries the link's bindings list for it. */
	private List<EachTriggerInfo> listedEventTrigger(String prefix, String events) throws Exception {
		fx = new DcFixture(prefix, "self");
		fx.scheme("fqty", "ResumeOnError");
		// The trigger is loaded and saved again through the save operation, so the stored record
		// carries the event type and events before the bindings are read.
		DynamicObject t = BusinessDataServiceHelper.loadSingle(fx.trigger, "isc_data_copy_trigger");
		t.set("trigger_type", "event");
		t.set("events", events);
		OperationServiceHelper.executeOperate("save", "isc_data_copy_trigger", new DynamicObject[] { t }, OperateOption.create());

		ConnectionWrapper cn = ConnectionManager.getConnection(fx.link);
		BatchTriggerInfo info;
		try {
			// The connection is closed in finally, so a failing prepareData still releases it.
			info = (BatchTriggerInfo) InitData.Bindings.prepareData(cn);
		} finally {
			cn.close();
		}
		List<EachTriggerInfo> mine = new ArrayList<EachTriggerInfo>();
		for (EachTriggerInfo e : info.getTriggers()) {
			// Both ids pass through String.valueOf, so a Long and a String with the same digits
			// still match.
			if (String.valueOf(fx.trigger).equals(String.valueOf(e.getTriggerId()))) {
				mine.add(e);
			}
		}
		return mine;
	}

	@Test
	public void bindingsListEnabledEventTriggersOfTheLink() throws Exception {
		List<EachTriggerInfo> mine = listedEventTrigger("DcInventory", "save,audit");
		assertEquals(1, mine.size());
		assertEquals(fx.src, mine.get(0).getEntity());
		assertEquals("save,audit", mine.get(0).getEvents());
		// Spaces are removed before comparing, so only the JSON content counts: a scheme copying
		// fqty requires the key fid, fname and fqty, each mapped to 1.
		assertEquals("{\"fid\":1,\"fname\":1,\"fqty\":1}", mine.get(0).getRequires().replace(" ", ""));
	}

	@Test
	public void eventTriggerWithoutEventsIsListedWithEmptyEvents() throws Exception {
		// A null events value is stored, yet the listed entry must carry an empty string rather
		// than null.
		List<EachTriggerInfo> mine = listedEventTrigger("DcInventoryNoEvt", null);
		assertEquals(1, mine.size());
		assertEquals("", mine.get(0).getEvents());
	}
}
