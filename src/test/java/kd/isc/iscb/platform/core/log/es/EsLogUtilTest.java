/*
 * Runs two checks of EsLogUtil. The first reads DataCopyLogCleanTask's private static logTables
 * map by reflection. For each entity it lists, plus isc_apic_log, it asserts that the handler's
 * sort-time field and every keyword field exist in the entity's metadata. The second saves a flow
 * instance and one of its logs, moves both into the log store and deletes the originals. It checks
 * the stored keywords, then reverts the log and expects the instance back with it and both store
 * items marked S. @After deletes the fixed ids from the source tables and t_isc_es_log_item.
 */
package kd.isc.iscb.platform.core.log.es;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.dc.DataCopyLogCleanTask;
import kd.isc.iscb.util.misc.Pair;

/** The log-store handlers of /iscb/loginfos.json: one per log the clean task and the API log move, and a move/revert round trip. */
public class EsLogUtilTest {
	/**
	 * Fixed ids, so cleanup deletes exactly these rows in all three tables.
	 */
	private static final long INST = 918000000000000501L, LOG = 918000000000000502L;

	@After
	public void cleanUp() throws Exception {
		TestHost.update("DELETE FROM t_isc_sf_proc_inst WHERE fid = ?", INST);
		TestHost.update("DELETE FROM t_isc_sf_proc_log WHERE fid = ?", LOG);
		TestHost.update("DELETE FROM t_isc_es_log_item WHERE fid IN (?, ?)", INST, LOG);
	}

	@Test
	public void everyMovedLogHasAHandlerOnRealFields() throws Exception {
		// Reflection reads the same map the clean task uses, so a log added there is checked here
		// too; get(null) works because the field is static.
		Field f = DataCopyLogCleanTask.class.getDeclaredField("logTables");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		Map<String, Pair<String, String>> tables = (Map<String, Pair<String, String>>) f.get(null);
		for (Pair<String, String> p : tables.values()) {
			// The pair's second item is the log's entity name.
			check(p.getB());
		}
		check("isc_apic_log");
	}

	private static void check(String entity) {
		LogHandler h = EsLogUtil.getHandlerByEntity(entity);
		DataEntityPropertyCollection props = EntityMetadataCache.getDataEntityType(entity).getProperties();
		// The entity name is the assertion message, so a failure names the log whose field is
		// missing.
		assertNotNull(entity, props.get(h.getSortTimeField()));
		for (String k : h.getKeyWordFields()) {
			assertNotNull(entity + "." + k, props.get(k));
		}
	}

	/** A flow log and its instance moved to the store and deleted; reverting the log brings the instance back with it. */
	@Test
	public void movedLogRevertsWithItsInstance() throws Exception {
		TestHost.boot();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		DynamicObject inst = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_inst");
		inst.set("id", INST);
		inst.set("number", "EsLogUtilTest");
		inst.set("state", "Complete");
		inst.set("modified_time", now);
		DynamicObject log = BusinessDataServiceHelper.newDynamicObject("isc_sf_proc_log");
		log.set("id", LOG);
		// Links the log to the instance, which the final checks expect the revert to restore.
		log.set("proc_inst", inst);
		log.set("type", "INFO");
		log.set("content", "EsLogUtilTest content");
		log.set("created_time", now);
		SaveServiceHelper.save(new DynamicObject[] { inst, log });

		// The instance is moved first, then the log; each call takes the ids of one entity.
		EsLogUtil.migrateDynamicObjToEs("isc_sf_proc_inst", Collections.<Object>singletonList(INST));
		EsLogUtil.migrateDynamicObjToEs("isc_sf_proc_log", Arrays.<Object>asList(LOG));
		// Deletes the source rows by SQL, so the revert must rebuild them from the store.
		TestHost.update("DELETE FROM t_isc_sf_proc_inst WHERE fid = ?", INST);
		TestHost.update("DELETE FROM t_isc_sf_proc_log WHERE fid = ?", LOG);
		assertEquals("isc_sf_proc_log", EsLogUtil.queryIDAndType(LOG).getString("billtype"));
		String kw = String.valueOf(TestHost.query("SELECT fkeywords FROM t_isc_es_log_item WHERE fid = ?", LOG).get(0).get("fkeywords"));
		// Here the keywords are the log's type and content, joined by a comma in that order.
		assertEquals("INFO,EsLogUtilTest content", kw);

		EsLogUtil.revertObjAndSave("isc_sf_proc_log", LOG);
		assertEquals(INST, BusinessDataServiceHelper.loadSingle(LOG, "isc_sf_proc_log").getLong("proc_inst_id"));
		// The restored instance's number must carry the prefix shown in the expected value.
		assertEquals("【ES】EsLogUtilTest", BusinessDataServiceHelper.loadSingle(INST, "isc_sf_proc_inst").getString("number"));
		// Both ids marked S show the instance was reverted along with its log.
		assertTrue(TestHost.query("SELECT frevertstate FROM t_isc_es_log_item WHERE fid IN (?, ?) AND frevertstate = 'S'", INST, LOG).size() == 2);
	}
}
