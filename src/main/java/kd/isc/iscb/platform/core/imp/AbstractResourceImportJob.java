/*
 * Imports the resources parsed from an uploaded file, one at a time. run marks the import record
 * as importing, loads the record's entries from two tables, then either counts an earlier outcome
 * or loads the entry's JSON content and imports it. It records each entry's state and finally the
 * overall result. The atomic counters and the current label filled in by run are what the summary
 * and progress methods report.
 */
package kd.isc.iscb.platform.core.imp;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.permission.ImportController;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;

public abstract class AbstractResourceImportJob extends AbstractFileResourceJob {

    public AbstractResourceImportJob(long id, String title) {
        super(id, title);
    }

    @Override
    public abstract JobFactory getFactory();

    @Override
    public String refreshProgress() {
        return getJobSummary();
    }

    @Override
    public String getJobSummary() {
    	StringBuilder sb = new StringBuilder();
		sb.append("总数：").append(total);
		sb.append("；成功：").append(success);
		// The omitted and failed parts appear only when they are non-zero. For example, 10 total,
		// 8 succeeded and 2 failed gives the total, success and failure parts but no omitted part.
		if (omitted.get() > 0) {
			sb.append("；忽略：").append(omitted);
		}
		if (failed.get() > 0) {
			sb.append("；失败：").append(failed).append("，请选择失败状态的资源查看详情。");	
		}
		return sb.toString();
    }
    
    @Override
    public Job.Progress getRealtimeProgress() {
    	// Completed also counts entries tallied from an earlier run. For example, with 5 entries,
    	// 2 already SUCCESS and 1 imported now, progress reads 3 of 5.
    	int completed = success.get() + failed.get() + omitted.get();
    	return new Job.Progress(total, completed, current);
    }
    
    /**
     * Set once in run, after the entries load; it is zero before that.
     */
    private int total = 0;
    private AtomicInteger success = new AtomicInteger(0);
    private AtomicInteger failed = new AtomicInteger(0);
    private AtomicInteger omitted = new AtomicInteger(0);
    /**
     * Label of the entry being imported, set in doImporting and never cleared.
     */
    private String current;
    
    @Override
    public void run() {
    	long id = getId();
    	try {
    		// The record is marked as importing before anything loads, so a failure while loading
    		// still reaches the setFailed branch.
    		FileResourceUtil.setImporting(id);
    		List<Map<String, Object>> resources = loadParsedResources();
    		total = resources.size();
    		for (Map<String, Object> res : resources) {
    			// The cancel check runs before each entry. A TaskCancelException escaping the loop
    			// marks the record canceled, and the exception is passed to D.e and thrown.
    			SignalManager.checkCancelSignal();
    			String table = D.s(res.get("table"));
    			long entryid = D.l(res.get("fentryid"));
    			// A failing entry is marked FAILED with its exception and counted, and the loop
    			// goes on to the next entry.
    			try {
    				tryImporting(res, table, entryid);
    			} catch (Exception e) {
    				failed.incrementAndGet();
    				FileResourceUtil.setEntryState(table, entryid, "FAILED", e);
    			}
    		}
    		// Reached only when every entry has been handled; the four counts are stored with the
    		// record.
    		FileResourceUtil.setImported(id, success.get(), failed.get(), omitted.get(), total);
		} catch (TaskCancelException e) {
			FileResourceUtil.setCanceled(id);
			throw D.e(e);
		} catch (Exception e) {
			FileResourceUtil.setFailed(id); 
			throw D.e(e);
		}
    }
    
    private void tryImporting(Map<String, Object> res, String table, long entryid) {
		String state = D.s(res.get(("fstate")));
		if (isReadyState(state)) {
			doImporting(table, entryid, res);
		}
	}

	private void doImporting(String table, long entryid, Map<String, Object> res) {
		String entityTitle = D.s(res.get(("ftype")));
		this.current = "导入：" + entityTitle + "-" + res.get("fnumber") + "...";
		// The omit decision is made per entry and only for entries that are still ready.
		if (ImportController.isOmitted(table, entryid)) {
			FileResourceUtil.setEntryState(table, entryid, "OMITTED", null);
			omitted.incrementAndGet();
		} else {
			String json = loadRes(table, entryid);
			// Each resource is imported on its own, as a one-element list.
			ImportDynamicObject.innerImport(Collections.singletonList(json));
			// State and counter change only after innerImport returns; if it throws, run's catch
			// counts a failure instead.
			FileResourceUtil.setEntryState(table, entryid, "SUCCESS", null);
			success.incrementAndGet();
		}
	}

	private String loadRes(String table, long entryid) {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// The table name comes from the entry's "table" key, which is one of the two fixed
			// names added in loadParsedResources.
			String sql = "SELECT fcontent FROM " + table + " WHERE FENTRYID = ?";
			DataRow row = DbUtil.executeRow(cn, sql, Collections.singletonList(entryid),
					Collections.singletonList(Types.BIGINT));
			// A missing content row raises an error, and run records it as a failed entry.
			if (row == null) {
				throw new IscBizException("数据不存在。");
			}
			return (String) row.get("fcontent");
		} finally {
			DbUtil.close(cn);
		}
	}

    // Counts resources already handled in an earlier run and reports whether this one still needs importing.
    private boolean isReadyState(String state) {
    	// Entries FAILED in an earlier run are counted but not retried. A null state makes the
    	// switch throw, and run's per-entry catch then counts the entry as failed.
    	switch (state) {
		case "SUCCESS":
			success.incrementAndGet();
			return false;
		case "OMITTED":
			omitted.incrementAndGet();
			return false;
		case "FAILED":
			failed.incrementAndGet();
			return false;
		default:
			return true;
		}
    }
    
	private List<Map<String, Object>> loadParsedResources() {
		Connection cn = TX.getConnection("ISCB", true);
		try {
			List<Map<String, Object>> resources = new ArrayList<>();
			// RRS2 entries come first, then MRS2, so imports follow that order.
			loadParsedResources(cn, "T_ISCB_DTS_IMP_RRS2", resources);
			loadParsedResources(cn, "T_ISCB_DTS_IMP_MRS2", resources);
			return resources;
		} finally {
			DbUtil.close(cn);
		}
	}

	private void loadParsedResources(Connection cn, String table, List<Map<String, Object>> resources) {
		String sql = "SELECT fentryid, foperation, ftype, fres_pk, fstate, fname, fnumber FROM " + table + " WHERE fid=?";
		for (DataRow row : DbUtil.executeList(cn, sql, Collections.singletonList(getId()),
				Collections.singletonList(Types.BIGINT))) {
			Map<String, Object> item = row.toMap();
			// The source table travels with each entry, so later content loads and state updates
			// go to the right table.
			item.put("table", table);
			resources.add(item);
		}
	}

}
