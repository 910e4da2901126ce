/*
 * Runs a resource health check whose parameters are a JSON object; each value is resolved to a
 * check item by Util.getCheckItem, and the keys go unused. run first empties the record,
 * check-list and result tables, then writes header records for check time, operator and server.
 * For each item it saves the item, runs its check, stores the results and bumps the progress
 * counter. The completion status record is written only after every item succeeds. Any failure,
 * including a cancel signal, is rethrown as IscBizException before that record is written. Each
 * insert opens and closes its own connection.
 */
package kd.isc.iscb.platform.core.rc.job;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.rc.CheckItem;
import kd.isc.iscb.platform.core.rc.CheckResult;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

public class CheckHealthJob implements Job {
	/**
	 * Shared factory; it rebuilds this job from its stored title and parameter string.
	 */
	public final static JobFactory FACTORY = new CheckHealthJobFactory();
	/**
	 * Number of check items whose results have been stored; the two progress methods read it while
	 * run updates it.
	 */
	private AtomicInteger index = new AtomicInteger(0);
	private String params;
	private String title;
	/**
	 * Set from the parameter map's size at the start of run, so progress reads 0/0 until then.
	 */
	private int counts;

	public CheckHealthJob(String params, String title) {
		this.params = params;
		this.title = title;
	}

	@Override
	public void run() {
		try {
			// A parameter string that is not a JSON object fails here, and the catch below wraps
			// the failure.
			Map<String, String> map = (Map<String, String>) Json.toObject(params);
			counts = map.size();
			// Emptying the tables before the header rows are written leaves the report holding
			// only this run's data.
			truncateTable();
			saveCheckRecord("checktime", String.valueOf(D.t(new Date())));
			saveCheckRecord("operatorid", D.s(RequestContext.get().getCurrUserId()));
			saveCheckRecord("serverid", NetUtil.getServerId());
			for (Map.Entry<String, String> entry : map.entrySet()) {
				// Checked before each item, so a cancel takes effect between items and never
				// partway through one item's saves.
				SignalManager.checkCancelSignal();
				// 创建检测项并保存
				CheckItem checkItem = Util.getCheckItem(entry.getValue());
				saveCheckItem(checkItem);
				// 开始检测并保存检测结果
				List<CheckResult> list = checkItem.check();
				saveCheckResult(list, checkItem);
				// 成功计数累加
				index.incrementAndGet();
			}
		} catch (Exception e) {
			// The completion record below sits outside the try, so a failed or cancelled run never
			// gets a checkstatus row.
			throw new IscBizException("失败", e);
		}
		// 记录检测完成状态并结束
		saveCheckRecord("checkstatus", "已完成");
	}

	/*
	 * 提前清空表数据
	 */
	private void truncateTable() {
		Connection cn = null;
		try {
			// The connection is taken with the same "ISCB" route and false flag that insertSql
			// uses.
			cn = TX.getConnection("ISCB", false);
			DbUtil.executeUpdate(cn, "TRUNCATE table t_isc_res_check_record");
			DbUtil.executeUpdate(cn, "TRUNCATE table t_isc_res_check_list");
			DbUtil.executeUpdate(cn, "TRUNCATE table t_isc_res_check_result");
			try {
				// The three truncates are committed explicitly when auto-commit is off; otherwise
				// they are left as executed.
				if (!cn.getAutoCommit()) {
					cn.commit();
				}
			} catch (SQLException e) {
				throw new IscBizException("事务提交失败", e);
			}
		} finally {
			DbUtil.close(cn);
		}
	}

	/**
	 * Adds one key/value row to the record table under a newly generated id.
	 */
	private void saveCheckRecord(String key, String value) {
		List<List<Object>> values = new ArrayList<>();
		List<Object> v = new ArrayList<>(4);
		v.add(IDService.get().genLongId());
		v.add(key);
		v.add(value);
		values.add(v);
		String sql = "INSERT INTO T_ISC_RES_CHECK_RECORD (fid,fkey,fvalue) VALUES (?,?,?)";
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR);
		insertSql(types, sql, values);
	}

	/**
	 * Records the item's group name, number and description under a new id, before its results are
	 * stored.
	 */
	private void saveCheckItem(CheckItem checkItem) {
		List<List<Object>> values = new ArrayList<>();
		List<Object> v = new ArrayList<>(4);
		v.add(IDService.get().genLongId());
		v.add(checkItem.getGroupName().name());
		v.add(checkItem.getNumber());
		v.add(checkItem.getDesc());
		values.add(v);
		String sql = "INSERT INTO T_ISC_RES_CHECK_LIST (fid,fgroup,fcheck_number,fdescription) VALUES (?,?,?,?)";
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR);
		insertSql(types, sql, values);
	}

	/**
	 * Builds one batch row per result, keyed by the item number and the risk item number; an empty
	 * list gives an empty batch.
	 */
	private void saveCheckResult(List<CheckResult> list, CheckItem checkItem) {
		List<List<Object>> values = new ArrayList<>(50);
		for (CheckResult checkResult : list) {
			List<Object> v = new ArrayList<>(7);
			v.add(IDService.get().genLongId());
			v.add(checkItem.getNumber());
			v.add(checkResult.getRiskItem().number);
			v.add(checkResult.getResourceId());
			v.add(checkResult.getResourceNumber());
			v.add(checkResult.getResourceName());
			values.add(v);
		}
		List<Integer> types = Arrays.asList(Types.BIGINT, Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.VARCHAR,
				Types.VARCHAR);
		String sql = "INSERT INTO T_ISC_RES_CHECK_RESULT (FID,fcheck_number,frisk_number,fresource_id, fresource_number,fresource_name) VALUES (?,?,?,?,?,?)";
		insertSql(types, sql, values);
	}

	private void insertSql(List<Integer> types, String sql, List<List<Object>> values) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			DbUtil.executeBatch(cn, sql, values, types);
		} finally {
			// The close sits in finally, so the connection is released even when the batch throws.
			DbUtil.close(cn, true);
		}
	}

	@Override
	public String getJobSummary() {
		return "健康度检测完成，请关闭页面查看检测报告";
	}

	@Override
	public String refreshProgress() {
		StringBuilder sb = new StringBuilder();
		// For example, 3 items done out of 10 gives "3/10健康度检测".
		sb.append(index.get()).append('/').append(counts).append("健康度检测");
		return sb.toString();
	}

	@Override
	public Job.Progress getRealtimeProgress() {
		int completed = index.get();
		return new Job.Progress(counts, completed, "健康度检测");
	}

	@Override
	public final long getOwnerId() {
		// A 64-bit murmur hash of the UTF-8 parameter bytes, so jobs with identical parameters get
		// the same owner id.
		return Hash.mur64(params.getBytes(D.UTF_8));
	}

	@Override
	public String getParam() {
		return params;
	}

	@Override
	public String getTitle() {
		return title;
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

}
