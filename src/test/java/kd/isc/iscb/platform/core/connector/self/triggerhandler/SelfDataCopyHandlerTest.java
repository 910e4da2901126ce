/*
 * Checks that a save event on a host entity, reached through the self link, starts a copy of the
 * saved record into the fixture's target table. The test saves a metadata schema for
 * isc_type_simple_value, a scheme mapping id to fid and number to fname, and an event trigger on
 * save. It clears the cache and attaches the trigger's events. Then it saves a record, posts a
 * save message to a queue and polls the target. cleanUp detaches the events when a trigger was
 * saved, deletes the queue rows, the record, executions, trigger, scheme and metadata, and closes
 * the fixture.
 */
package kd.isc.iscb.platform.core.connector.self.triggerhandler;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.launcher.Launcher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.dc.DataCopyTaskUtil;
import kd.isc.iscb.platform.core.dc.DcFixture;

/** An "event" trigger on a host entity of the self link: the host's save event starts a copy of the saved record. */
public class SelfDataCopyHandlerTest {
	private static final String ENTITY = "isc_type_simple_value";
	private DcFixture fx;
	/**
	 * Ids of the saved objects; each stays 0 until its save succeeds.
	 */
	private long meta, schema, trigger, obj;

	@After
	public void cleanUp() throws Exception {
		// Detaching needs the trigger loaded by id, so it is skipped when the test failed before
		// saving one.
		if (trigger != 0) {
			DataCopyTaskUtil.detachEvents(BusinessDataServiceHelper.loadSingle(trigger, "isc_data_copy_trigger"));
		}
		// Event queue rows refer to the trigger and are removed before the trigger itself is
		// deleted.
		TestHost.update("DELETE FROM t_iscb_con_evt_que WHERE ftrigger_id = ?", trigger);
		TestHost.update("DELETE FROM t_isc_type_simple_value WHERE fid = ?", obj);
		DeleteServiceHelper.delete("isc_data_copy_execution", new QFilter[] { new QFilter("data_copy_trigger", "=", trigger) });
		DeleteServiceHelper.delete("isc_data_copy_trigger", new QFilter[] { new QFilter("id", "=", trigger) });
		DeleteServiceHelper.delete("isc_data_copy", new QFilter[] { new QFilter("id", "=", schema) });
		DeleteServiceHelper.delete("isc_metadata_schema", new QFilter[] { new QFilter("id", "=", meta) });
		CacheableObjectManager.clearCache();
		fx.close();
	}

	/**
	 * kv holds alternating keys and values, so an odd length throws on kv[i + 1]. Returns the
	 * first pk id reported as saved.
	 */
	private static long save(String entity, Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return (Long) Launcher.save(entity, m).getSuccessPkIds().get(0);
	}

	@Test
	public void hostSaveEventCopiesTheRecord() throws Exception {
		TestHost.startEngine();
		fx = new DcFixture("SelfDcHandler", "self");
		// ENTITY metadata on the fixture's data source, so the source is the host entity itself.
		meta = save("isc_metadata_schema", "number", fx.p + "_ent", "name", "e", "full_name", ENTITY, "type", "ENTITY", "group", fx.ds);
		// id is the candidate key mapped to fid, and number maps to fname. The third target column
		// gets no mapping.
		schema = save("isc_data_copy", "number", fx.p + "_dc2", "name", "e", "enable", true, "mode", "ResumeOnError", "source_schema", meta,
				"target_schema", fx.tarMeta, "data_source", fx.ds, "data_target", fx.ds, "mapping_entries", JSONArray.parse(
						"[{\"mapping_src_column\":\"id\",\"mapping_tar_column\":\"fid\",\"candidate_key\":true},"
								+ "{\"mapping_src_column\":\"number\",\"mapping_tar_column\":\"fname\"}]"));
		// Event trigger on the host's save event for this scheme.
		trigger = save("isc_data_copy_trigger", "number", fx.p + "_tr2", "name", "e", "enable", true, "trigger_type", "event", "events",
				"save", "data_copy", schema);
		// Cleared after the three saves and before attachEvents loads the trigger.
		CacheableObjectManager.clearCache();
		DataCopyTaskUtil.attachEvents(BusinessDataServiceHelper.loadSingle(trigger, "isc_data_copy_trigger"));

		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(ENTITY);
		o.set("number", fx.p + "_x");
		SaveServiceHelper.save(new DynamicObject[] { o });
		obj = o.getLong("id");
		// The message names the entity and the operation and carries the saved object. It is
		// posted to the queue iscb.isc_event_exception.
		Map<String, Object> msg = new HashMap<String, Object>();
		msg.put("entity", ENTITY);
		msg.put("operation", "save");
		msg.put("data", new DynamicObject[] { o });
		Launcher.mq("iscb.isc_event_exception", msg);

		List<String> tar = null;
		// Polls every 200 ms for up to 20 s until the target holds any row. On timeout, tar keeps
		// the last, empty read.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			tar = fx.target();
			if (!tar.isEmpty()) {
				break;
			}
		}
		// Expected target row: the record's id, its number, and null for the unmapped third
		// column.
		assertEquals(Arrays.asList(obj + ":" + fx.p + "_x:null"), tar);
		// The queue row for the trigger must end in state S.
		assertEquals("S", String.valueOf(TestHost.query("SELECT fstate FROM t_iscb_con_evt_que WHERE ftrigger_id = ?", trigger)
				.get(0).get("fstate")).trim());
	}
}
