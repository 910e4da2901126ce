/*
 * Tests the bill data subscription task over the self link. subscribe saves a metadata schema for
 * the isc_database_link entity and a subscription with three fields and the given operations. run
 * creates a BizTask for one message row, starts it and polls its execution row. Results are read
 * from t_isc_database_link and its _l table under the number NUMBER. Cleanup deletes those rows,
 * the execution rows and the subscription.
 */
package kd.isc.iscb.platform.core.dc.mq;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DcFixture;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.db.DataRow;

/** A bill data subscription writes the first row of a message into its entity over the self link: defaults filled, candidate key judged. */
public class BizTaskTest {
	private static final String NUMBER = "BizTaskTest_link";
	private DcFixture fx;
	private long sub;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_iscb_biz_execution WHERE fsubscriber = ?", sub);
		DeleteServiceHelper.delete("isc_mq_bill_data_sub", new QFilter[] { new QFilter("id", "=", sub) });
		TestHost.update("DELETE FROM t_isc_database_link_l WHERE fid IN (SELECT fid FROM t_isc_database_link WHERE fnumber = ?)", NUMBER);
		TestHost.update("DELETE FROM t_isc_database_link WHERE fnumber = ?", NUMBER);
		if (fx != null) {
			fx.close();
		}
	}

	/**
	 * Polls the execution row every 100 ms for up to 10 seconds while its state is C. The first
	 * other state is returned with any stored stack trace appended, so success reads "S" and a
	 * failure reads "F" followed by the trace. If the state is still C at the deadline, "C" is
	 * returned.
	 */
	private String run(Object... kv) throws Exception {
		DynamicObject task = BizTask.create(sub, Arrays.<Object>asList(DcFixture.map(kv)));
		BizTask.start(task);
		// The sleep sits in the update part of the loop, so the first query runs at once.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			List<DataRow> r = TestHost.query("SELECT fstate, fstack_trace FROM t_iscb_biz_execution WHERE fid = ?", task.getPkValue());
			String state = String.valueOf(r.get(0).get("fstate")).trim();
			if (!"C".equals(state)) {
				Object trace = r.get(0).get("fstack_trace");
				return (state + " " + (trace == null ? "" : trace)).trim();
			}
		}
		return "C";
	}

	/** Subscribes the link entity (number the candidate key, database_type defaulted) with the operations, each under the condition. */
	private void subscribe(String condition, String... operations) throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("BizTask", "self");
		long meta = fx.save("isc_metadata_schema", DcFixture.map("number", "biztask_link", "name", "link", "full_name", "isc_database_link",
				"type", "ENTITY", "group", fx.ds));
		DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_mq_bill_data_sub");
		s.set("number", "BizTaskTest");
		s.set("name", "BizTaskTest");
		s.set("enable", true);
		s.set("group", fx.ds);
		s.set("meta_data", meta);
		DynamicObjectCollection fields = s.getDynamicObjectCollection("fields");
		for (String f : new String[] { "number", "name", "database_type" }) {
			DynamicObject e = fields.addNew();
			e.set("field", f);
			// Only number is a candidate key, so a second message with the same number is matched
			// to the existing row.
			e.set("candidate_key", f.equals("number"));
			// database_type gets DummyConnector when the message lacks it; number and name have no
			// default.
			e.set("default_value", f.equals("database_type") ? "DummyConnector" : null);
		}
		for (String op : operations) {
			DynamicObject o = s.getDynamicObjectCollection("operations").addNew();
			o.set("operation", op);
			o.set("condition", condition);
		}
		CommonUtil.check(OperationServiceHelper.executeOperate("save", "isc_mq_bill_data_sub", new DynamicObject[] { s }, OperateOption.create()));
		// The id is read after the save has filled it; cleanup deletes the subscription and its
		// executions by it.
		sub = s.getLong("id");
	}

	@Test
	public void subscriptionSavesMessageRowIntoEntity() throws Exception {
		subscribe(null, "save/保存");
		assertEquals("S", run("number", NUMBER, "name", "first"));
		assertEquals("S", run("number", NUMBER, "name", "second"));
		List<DataRow> rows = TestHost.query("SELECT l.fdatabase_type, n.fname FROM t_isc_database_link l JOIN t_isc_database_link_l n ON n.fid = l.fid WHERE l.fnumber = ?",
				NUMBER);
		// One row under NUMBER, named "second", shows the second message updated the row the first
		// one inserted.
		assertEquals(1, rows.size());
		assertEquals("DummyConnector", rows.get(0).get("fdatabase_type"));
		assertEquals("second", rows.get(0).get("fname"));
	}

	/** A condition with a two-char comparison and a value holding "or" is parsed whole: "first" <= "north" holds. */
	@Test
	public void conditionWithTwoCharOperatorLetsRowBeSaved() throws Exception {
		subscribe("name <= 'north'", "save/保存");
		assertEquals("S", run("number", NUMBER, "name", "first"));
	}

	/** Insert and update, names of the same length, both run: the second message updates the row the first inserted. */
	@Test
	public void insertAndUpdateOperationsBothRun() throws Exception {
		subscribe(null, "_INSERT/新增", "_UPDATE/更新");
		assertEquals("S", run("number", NUMBER, "name", "first"));
		assertEquals("S", run("number", NUMBER, "name", "second"));
	}
}
