/*
 * Builds a data-copy setup for one test. The constructor boots the host, recreates the source and
 * target tables, and saves a link, a data source and one metadata record per table. scheme then
 * saves a mapping and its trigger, and addFilter extends both. Every record goes through save,
 * which adds the entity and id to created and clears the object cache. close walks created
 * backwards, deleting a trigger's job instances, logs and executions before the trigger itself,
 * and finally drops both tables, so tests call it from @After.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.TestHost;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.util.CommonUtil;

/**
 * A data-copy setup as the screens make it: a link (self or PostgreSQL on iscb_test), a data source, TABLE metas of a
 * source and a target table (fid, fname, fqty), a scheme mapping them with fid as candidate key, and a trigger.
 */
public final class DcFixture {
	/**
	 * p is the lowercased prefix and names everything: tables p_src and p_tar, records p_link,
	 * p_ds, p_dc and p_tr.
	 */
	public final String p;
	public final String src, tar;
	/**
	 * schema and trigger are set only by the first scheme method; the other scheme method and
	 * addFilter do not change them.
	 */
	public long link, ds, srcMeta, tarMeta, schema, trigger;
	/**
	 * Pairs of entity name and id in save order. close deletes them in reverse, so the trigger
	 * goes before the scheme, metas, data source and link it was built on.
	 */
	private final List<Object[]> created = new ArrayList<Object[]>();

	public DcFixture(String prefix, String linkType) throws Exception {
		p = prefix.toLowerCase();
		src = p + "_src";
		tar = p + "_tar";
		TestHost.boot();
		// Dropping first clears tables left by an earlier run with the same prefix that never
		// reached close.
		drop();
		TestHost.update("CREATE TABLE " + src + " (fid bigint PRIMARY KEY, fname varchar(50), fqty int)");
		TestHost.update("CREATE TABLE " + tar + " (fid bigint PRIMARY KEY, fname varchar(50), fqty int)");
		// current_account is what the link's form sets on save (ConnectorUtil.setCurrentAccount)
		Map<String, Object> l = map("number", p + "_link", "name", p, "database_type", linkType, "state", "S", "current_account",
				RequestContext.get().getAccountId());
		// Any link type other than self gets connection settings for the local PostgreSQL database
		// TestHost.DB.
		if (!"self".equals(linkType)) {
			l.putAll(map("server_ip", "localhost", "server_port", "5432", "user", "postgres", "password", "", "sql_database", kd.isc.iscb.platform.core.TestHost.DB));
		}
		link = save("isc_database_link", l);
		ds = save("isc_data_source", map("number", p + "_ds", "name", p, "dblink", link));
		srcMeta = meta(src);
		tarMeta = meta(tar);
	}

	private long meta(String table) {
		DynamicObject m = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
		set(m, map("number", table, "name", table, "full_name", table, "type", "TABLE", "table_name", table, "group", ds));
		DynamicObjectCollection props = m.getDynamicObjectCollection("prop_entryentity");
		for (String f : new String[] { "fid", "fname", "fqty" }) {
			DynamicObject r = props.addNew();
			r.set("prop_name", f);
			// Only fname is typed varchar(50); both fid and fqty are declared bigint in the meta,
			// and only fid is marked primary key.
			r.set("data_type", f.equals("fname") ? "varchar(50)" : "bigint");
			r.set("is_primary_key", f.equals("fid"));
		}
		return save(m);
	}

	/** The scheme: fid→fid (key), fname→fname, fqty→fqty or the given source expression; then a trigger on it. */
	public long scheme(String qtySource, String mode, Object... extra) {
		DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		set(s, map("number", p + "_dc", "name", p, "enable", true, "mode", mode, "source_schema", srcMeta, "target_schema", tarMeta,
				"data_source", ds, "data_target", ds));
		set(s, map(extra));
		// The entries are in a fixed order, so the quantity mapping is always at index 2, the
		// index other tests use to change it.
		DynamicObjectCollection m = s.getDynamicObjectCollection("mapping_entries");
		String[][] rows = { { "fid", "fid" }, { "fname", "fname" }, { qtySource, "fqty" } };
		for (String[] r : rows) {
			DynamicObject e = m.addNew();
			e.set("mapping_src_column", r[0]);
			e.set("mapping_tar_column", r[1]);
			// Only the entry whose target is fid is marked candidate key, so rows are matched on
			// fid.
			e.set("candidate_key", r[1].equals("fid"));
		}
		schema = save(s);
		trigger = save("isc_data_copy_trigger", map("number", p + "_tr", "name", p, "enable", true, "trigger_type", "manual",
				"data_copy", schema));
		return trigger;
	}

	/** A scheme from a meta of one data source to a meta of another (pairs of source, target column; the first target column is the candidate key) with a trigger; gives the trigger's number. */
	public String scheme(String name, long src, long srcDs, long tar, long tarDs, String... mapping) {
		DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		set(s, map("number", p + name, "name", name, "enable", true, "mode", "ResumeOnError", "source_schema", src, "target_schema", tar,
				"data_source", srcDs, "data_target", tarDs));
		// mapping is read in pairs, source then target. An odd length throws
		// ArrayIndexOutOfBoundsException on the last pair, and i == 0 marks only the first pair as
		// candidate key.
		for (int i = 0; i < mapping.length; i += 2) {
			DynamicObject e = s.getDynamicObjectCollection("mapping_entries").addNew();
			e.set("mapping_src_column", mapping[i]);
			e.set("mapping_tar_column", mapping[i + 1]);
			e.set("candidate_key", i == 0);
		}
		save("isc_data_copy_trigger", map("number", p + name + "_tr", "name", name, "enable", true, "trigger_type", "manual", "data_copy", save(s)));
		return p + name + "_tr";
	}

	public void addFilter(String column, String compare, String var) {
		DynamicObject s = BusinessDataServiceHelper.loadSingle(schema, "isc_data_copy");
		DynamicObject f = s.getDynamicObjectCollection("filter_entries").addNew();
		f.set("filter_column", column);
		f.set("filter_compare", compare);
		f.set("filter_value_var", var);
		save(s);
		// The filter's variable is also declared as an integer trigger parameter, so a run can
		// pass it, for example map("minqty", 2).
		DynamicObject t = BusinessDataServiceHelper.loadSingle(trigger, "isc_data_copy_trigger");
		DynamicObject pe = t.getDynamicObjectCollection("params_entryentity").addNew();
		pe.set("params_name", var);
		pe.set("params_data_type", "integer");
		save(t);
	}

	public static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			// Keys must be strings. An odd number of arguments throws
			// ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps the later
			// value.
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static void set(DynamicObject o, Map<String, Object> values) {
		for (Map.Entry<String, Object> e : values.entrySet()) {
			o.set(e.getKey(), e.getValue());
		}
	}

	public long save(String entity, Map<String, Object> values) {
		DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
		set(o, values);
		return save(o);
	}

	long save(DynamicObject o) {
		String entity = o.getDataEntityType().getName();
		// The id is read from o after the save operation, and o is then recorded for close.
		CommonUtil.check(OperationServiceHelper.executeOperate("save", entity, new DynamicObject[] { o }, OperateOption.create()));
		long id = o.getLong("id");
		created.add(new Object[] { entity, id });
		// The cache is cleared after each save, so records loaded afterwards reflect the change.
		CacheableObjectManager.clearCache();
		return id;
	}

	public void insertSource(Object[]... rows) throws Exception {
		for (Object[] r : rows) {
			// Each row must hold fid, fname and fqty, in that order.
			TestHost.update("INSERT INTO " + src + " (fid, fname, fqty) VALUES (?, ?, ?)", r);
		}
	}

	public List<String> target() throws Exception {
		List<String> list = new ArrayList<String>();
		for (kd.isc.iscb.util.db.DataRow r : TestHost.query("SELECT fid, fname, fqty FROM " + tar + " ORDER BY fid")) {
			list.add(r.get("fid") + ":" + r.get("fname") + ":" + r.get("fqty"));
		}
		return list;
	}

	/** Waits (≤30 s) until the execution of the trigger leaves C/W/R; gives the row of t_isc_data_copy_execution. */
	public kd.isc.iscb.util.db.DataRow waitForExecution(Object executionId) throws Exception {
		kd.isc.iscb.util.db.DataRow row = null;
		// Polls every 200 ms for up to 30 s. The id goes through its text to a Long, so Long,
		// Integer or String ids all work, and a missing row keeps the loop going. On timeout the
		// last row read is returned, which may be null or unfinished.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
			List<kd.isc.iscb.util.db.DataRow> rows = TestHost.query("SELECT * FROM t_isc_data_copy_execution WHERE fid = ?",
					Long.valueOf(String.valueOf(executionId)));
			row = rows.isEmpty() ? null : rows.get(0);
			if (row != null && !Arrays.asList("C", "W", "R").contains(String.valueOf(row.get("fstate")).trim())) {
				break;
			}
		}
		return row;
	}

	public void close() throws Exception {
		for (int i = created.size() - 1; i >= 0; i--) {
			Object[] c = created.get(i);
			if ("isc_data_copy_trigger".equals(c[0])) {
				// Job instances are found through the trigger's executions, so they are deleted
				// while those rows still exist; logs and executions follow, then the trigger
				// itself.
				TestHost.update("DELETE FROM t_isc_job_inst WHERE fjob_owner IN (SELECT fid FROM t_isc_data_copy_execution WHERE fdata_copy_trigger = ?)", c[1]);
				for (String e : new String[] { "isc_data_copy_exec_log", "isc_data_copy_execution" }) {
					DeleteServiceHelper.delete(e, new QFilter[] { new QFilter("data_copy_trigger", "=", c[1]) });
				}
			}
			DeleteServiceHelper.delete((String) c[0], new QFilter[] { new QFilter("id", "=", c[1]) });
		}
		CacheableObjectManager.clearCache();
		drop();
	}

	private void drop() throws Exception {
		TestHost.update("DROP TABLE IF EXISTS " + src);
		TestHost.update("DROP TABLE IF EXISTS " + tar);
	}
}
