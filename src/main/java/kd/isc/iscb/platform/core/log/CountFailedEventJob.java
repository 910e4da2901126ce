/*
 * Counts failed events for every event database link over the last 1 and 7 days and stores the
 * totals, as a background job that reschedules itself. createCountEventJob submits one instance
 * keyed by a fixed owner id, checking for an existing job and taking a distributed lock first. On
 * the master node, run calls execute and then resubmits itself three hours later, even when
 * execute throws. A failure on one link is saved for that link and swallowed, so execute goes on
 * to the next link.
 */
package kd.isc.iscb.platform.core.log;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.StringUtil;

public class CountFailedEventJob implements Job {

	public static final JobFactory FACTORY = new CountFailedEventJobFactory();
	private static Log logger = LogFactory.getLog(CountFailedEventJob.class);
	/**
	 * Hashing a fixed string gives the same id on every node, so the lock path and the
	 * existing-job check agree across the cluster.
	 */
	private static final long id = Math.abs(Hash.mur("CountFailedEventJob"));
	private static final List<Integer> DAYSBEFORE = Arrays.asList(1, 7);
	private String param;
	private String title;

	public static void createCountEventJob() {
		try (DLock lock = DLock.create("/isc/iscb/eventcount/" + id).fastMode()) {
			// If a job with this owner id exists, tryLock is skipped, so no duplicate is
			// submitted.
			if (!JobEngine.existsJobWithOwnerId(id) && lock.tryLock()) {
				JobEngine.submit(new CountFailedEventJob("集成云事件统计后台任务", D.s(id)));
			}
		}
	}

	@Override
	public void run() {
		// On a node that is not master, run returns without resubmitting, which ends that run's
		// schedule.
		if (JobEngine.isMaster()) {
			try {
				execute();
			} catch (Exception e) {
				logger.warn("执行异步刷新事件触发失败汇总任务失败:", e);
			} finally {
				// 定时任务：每3小时执行一次
				Timestamp nextTime = new Timestamp(System.currentTimeMillis() + 3 * 3600 * 1000);
				JobEngine.submit(this, nextTime);
			}
		}
	}

	public static void execute() {
		List<Map<String, Object>> dbLinkList = EventFailTotalUtil.getEventDbLinkList();
		for (Map<String, Object> dbLink : dbLinkList) {
			long linkId = D.l(dbLink.get("fid"));
			String dbType = D.s(dbLink.get("fdatabase_type"));
			handleEachConnection(linkId, dbType);
		}
	}

	public static void handleEachConnection(long linkId, String dbType) {
		ConnectionWrapper cn = null;
		// Paired with popResLicense in the finally block, so it is popped on success, failure and
		// early return.
		ConnectionManager.pushResLicense(true);
		try {
			String iscHub = EventFailTotalUtil.getIscHub(linkId, dbType);
			cn = ConnectionManager.getConnection(D.l(linkId));
			// DAYSBEFORE holds 1 and 7, so each link gets two saved totals.
			for (int i = 0; i < DAYSBEFORE.size(); i++) {
				Integer daysBefore = DAYSBEFORE.get(i);
				int failTotal = EventFailTotalUtil.queryTotal(cn, iscHub, daysBefore);
				EventFailTotalUtil.saveEventLogTotal(linkId, dbType, daysBefore, failTotal);
			}
		} catch (Throwable e) {
			// One failure record with daysBefore -1 replaces the per-period totals, and the error
			// is not rethrown.
			EventFailTotalUtil.saveEventLogFail(linkId, dbType, -1, StringUtil.getCascadeMessage(e));
			return;
		} finally {
			ConnectionManager.popResLicense();
			ConnectorUtil.close(cn);
		}
	}

	@Override
	public String getParam() {
		return param;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public long getOwnerId() {
		return id;
	}

	public CountFailedEventJob(String title, String param) {
		super();
		this.title = title;
		this.param = param;
	}
}
