/*
 * Checks that a row copied by one data copy trigger raises an OnRowSuccess event that starts
 * another trigger. Fixture A copies one source row with fqty 7. Fixture B's mapping is changed to
 * take the event's id, its number and src_data.fqty, and B's trigger is bound to A's trigger with
 * those fields. After A runs, the test polls for up to 20 seconds until one event log row is in
 * state S and B's target holds a row. It then expects B's row to be "<execution id>:<execution
 * number>:7", from a run whose init type is ISC_HUB_EVT. tearDown unbinds, deletes the event log
 * and its job instances, and closes B before A.
 */
package kd.isc.iscb.platform.core.connector.ischub;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DataCopyOpenApi;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.db.DataRow;

/** ISC hub: each row a trigger copies raises OnRowSuccess; the event job starts the bound trigger with the bound fields of the event (InitType ISC_HUB_EVT). */
public class HubDataCopyEventTest {
	private DcFixture a, b;

	@After
	public void tearDown() throws Exception {
		if (b != null) {
			// The binding is removed before the fixtures it names are closed.
			EventUtil.detachEvents(TriggerType.DataCopyTrigger, b.trigger, "isc_data_copy_trigger/" + a.p + "_tr");
		}
		if (a != null) {
			// Job instances are found through their event log rows, so they must go first.
			TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner IN (SELECT fid FROM t_isc_res_evt_log WHERE fevt_schema_id = ?)", a.trigger);
			TestHost.update("DELETE FROM t_isc_res_evt_log WHERE fevt_schema_id = ?", a.trigger);
		}
		for (DcFixture f : new DcFixture[] { b, a }) {
			if (f != null) {
				f.close();
			}
		}
	}

	@Test
	public void rowSuccessStartsTheBoundTrigger() throws Exception {
		TestHost.startEngine();
		a = new DcFixture("HubDcA", "self");
		a.scheme("fqty", "ResumeOnError");
		a.insertSource(new Object[] { 1L, "a", 7 });
		b = new DcFixture("HubDcB", "self");
		b.scheme("fqty", "ResumeOnError");
		// B copies the event: the execution id and number of A's run, the quantity of A's source row
		DynamicObject s = BusinessDataServiceHelper.loadSingle(b.schema, "isc_data_copy");
		DynamicObjectCollection m = s.getDynamicObjectCollection("mapping_entries");
		// The three mapping entries feed B's three target columns in order, so the target reads
		// back as id:number:qty.
		m.get(0).set("mapping_src_column", "id");
		m.get(1).set("mapping_src_column", "number");
		// A fixed-value script reads fqty from the source row carried inside the event.
		m.get(2).set("fixed_value", "<% src.src_data.fqty %>");
		CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_data_copy", new DynamicObject[] { s }, OperateOption.create()));
		// The cache is cleared so B's trigger runs with the mapping just saved.
		kd.isc.iscb.platform.core.cache.CacheableObjectManager.clearCache();
		// The value map selects which event fields are passed on: id, number and src_data.fqty.
		EventUtil.attachEvents(TriggerType.DataCopyTrigger, b.trigger, "isc_data_copy_trigger/" + a.p + "_tr", new String[] { "OnRowSuccess" },
				DcFixture.map("id", 1, "number", 1, "src_data", DcFixture.map("fqty", 1)));

		Object exe = DataCopyOpenApi.syncExecute(a.p + "_tr", null).get("execution_id");
		List<DataRow> log = null;
		// Polls every 200 ms. If the deadline passes, the loop ends anyway and the assertions
		// below report what was last read.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			log = TestHost.query("SELECT fstate, ferror_tag FROM t_isc_res_evt_log WHERE fevt_schema_id = ?", a.trigger);
			// The state is trimmed before comparing, so padding in the column does not matter.
			if (log.size() == 1 && "S".equals(String.valueOf(log.get(0).get("fstate")).trim()) && !b.target().isEmpty()) {
				break;
			}
		}
		assertEquals(String.valueOf(log), 1, log.size());
		// The execution id returned by syncExecute is converted through its text to a Long for the
		// query.
		String number = String.valueOf(TestHost.query("SELECT fnumber FROM t_isc_data_copy_execution WHERE fid = ?", Long.valueOf(String.valueOf(exe)))
				.get(0).get("fnumber"));
		assertEquals(Arrays.asList(exe + ":" + number + ":7"), b.target());
		assertEquals("ISC_HUB_EVT", String.valueOf(TestHost.query("SELECT finit_type FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?",
				b.trigger).get(0).get("finit_type")).trim());
	}
}
