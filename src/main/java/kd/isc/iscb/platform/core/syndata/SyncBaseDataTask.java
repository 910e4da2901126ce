/*
 * Starts and runs the automatic mapping of a value conversion rule (entity isc_value_conver_rule).
 * createMapJob and autoMapData both call getAndCheck first, which loads the rule and refuses to go
 * on while a sync data log for that rule is open. createMapJob then returns a MapDataJob, while
 * autoMapData submits one to JobEngine. doAutoMapping does the work: it opens a log, sets status
 * 1, delegates to MapDataUtil, then sets status 2 on success or 3 with the error text on failure.
 */
package kd.isc.iscb.platform.core.syndata;

import java.sql.SQLException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class SyncBaseDataTask {
	private static Log logger = LogFactory.getLog(SyncBaseDataTask.class);
	
	public static Job createMapJob(long id) {
		DynamicObject converRule = getAndCheck(id);
		String title = "执行自动映射：值转换规则(" + converRule.getString("number") + ")";
		return new MapDataJob(id, title);
	}

	/**
	 * 自动匹配基础资料
	 */
	public static void autoMapData(long id) throws SQLException {
		DynamicObject converRule = getAndCheck(id);
		String title = "执行自动映射：值转换规则(" + converRule.getString("number") + ")";
		MapDataJob job = new MapDataJob(id, title);
		JobEngine.submit(job);
	}

	public static DynamicObject getAndCheck(long id) {
		DynamicObject converRule = BusinessDataServiceHelper.loadSingle(id, "isc_value_conver_rule");
		QFilter qFilter = new QFilter("mapping_rule", "=", id);
		// Logs in status 0 or 1 count as a run still open for this rule, and finding one aborts
		// with a business exception naming the rule.
		qFilter.and("status", "in", new String[] {"0", "1"});
		DynamicObject lastlog = BusinessDataServiceHelper.loadSingle("isc_sync_data_log", "id", new QFilter[] {qFilter});
		if (lastlog != null) {
			throw new IscBizException("自动匹配任务["+ converRule.getString("name") + "]已经在执行中");
		}
		
		return converRule;
	}

	public static void doAutoMapping(DynamicObject converRule, ProgressCache progress) {
		DynamicObject log = SynDataUtil.initLog(converRule.getLong("id"), "mapping_rule");
		try {
			SynDataUtil.updateStatus(log, "1");
			
			MapDataUtil.autoMapData(converRule, log, progress);
			
			SynDataUtil.updateStatus(log, "2");
		} catch (Exception e) {
			logger.warn("匹配值转换数据出错：", e);
			// The full exception text goes to message_tag, and a copy cut to 200 characters goes
			// to message.
			String s = StringUtil.toString(e);
			log.set("message", trim(s));
			log.set("message_tag", s);
			SynDataUtil.updateStatus(log, "3");
			// The error is also put on the progress cache and then rethrown, so the job caller
			// still sees the failure.
			progress.setErr(e);
			throw D.e(e);
		}
	}

	/**
	 * Null and strings of up to 200 characters come back unchanged, and a 250-character string
	 * becomes its first 200.
	 */
	private static String trim(String s) {
		if (s != null) {
			if (s.length() > 200) {
				s = s.substring(0, 200);
			}
		}
		return s;
	}
}
