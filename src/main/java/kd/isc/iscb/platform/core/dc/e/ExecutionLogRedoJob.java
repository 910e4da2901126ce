/*
 * Redoes a list of data-copy execution log rows as a job: each row is loaded in order, retried
 * when it has a source data tag and otherwise marked omitted. Success, omitted and failed counters
 * drive the summary and progress texts, while the current row's judge fields show which record is
 * being processed. The job is rebuilt from logIds alone, through getParam and the factory's
 * restore; the counters are transient.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.HandledException;
import kd.isc.iscb.util.misc.StringUtil;

public class ExecutionLogRedoJob implements Job {
	public static final JobFactory FACTORY = new ExecutionLogRedoJobFactory();
	private static Log logger = LogFactory.getLog(ExecutionLogRedoJob.class);

	private List<Object> logIds;
	
	private transient AtomicInteger success = new AtomicInteger(0);
	private transient AtomicInteger failed = new AtomicInteger(0);
	private transient AtomicInteger ommitted = new AtomicInteger(0);
	/**
	 * volatile so a progress call from another thread sees the latest row's judge fields.
	 */
	private transient volatile String judgefields;
	private Throwable error;

	public ExecutionLogRedoJob(List<Object> logIds) {
		this.logIds = logIds;
	}

	@Override
	public String getParam() {
		return ExecutionLogRedoJobFactory.getParam(logIds);
	}

	@Override
	public String getTitle() {
		return "日志重做（" + logIds.size() + "）";
	}

	@Override
	public JobFactory getFactory() {
		return FACTORY;
	}

	@Override
	public void run() {
		for (Object id : logIds) {
			// Checked before each row, so a cancel stops the job between rows.
			SignalManager.checkCancelSignal();
			DynamicObject log = BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_exec_log");
			judgefields = D.s(log.getString("judgefields"));
			// Rows without a source data tag have nothing to replay and are only marked omitted.
			if (D.s(log.get("source_data_tag")) != null) {
				retry(log);
			} else {
				omit(log);
			}
		}

		// Errors are held until every row has been tried; only the last non-handled one is
		// rethrown, so the job ends with an exception.
		if (error != null) {
			throw D.e(error);
		}
	}

	private void omit(DynamicObject log) {
		DataCopyTask.omitLog(log);
		ommitted.incrementAndGet();
	}

	private void retry(DynamicObject log) {
		try {
			ExecutionLogRetry.execute(log);
			success.incrementAndGet();
		} catch (Throwable e) {
			failed.incrementAndGet();
			logger.error("日志重试执行出错：" + StringUtil.getCascadeMessage(e), e);
			// HandledException failures are counted and logged but neither kept nor written back
			// to the log row.
			if (!(e instanceof HandledException)) {
				error = e;
				DataCopyTask.updateLog(log, e);
			}
		}
	}

	@Override
	public String getJobSummary() {
		StringBuilder sb = new StringBuilder();
		sb.append("本次处理了 ").append(logIds.size()).append(" 条日志，其中：");
		appendStat(sb);
		return sb.toString();
	}

	private void appendStat(StringBuilder sb) {
		if (success.get() > 0) {
			sb.append("成功 ").append(success).append("条，");
		}
		if (ommitted.get() > 0) {
			sb.append("忽略 ").append(ommitted).append("条，");
		}
		if (failed.get() > 0) {
			sb.append("失败 ").append(failed).append("条，");
		}
		// Replaces the trailing '，' with '。', e.g. success 3 and failed 1 give "成功 3条，失败 1条。";
		// with all counts zero it replaces the preceding '：' instead.
		sb.deleteCharAt(sb.length() - 1).append('。');
	}

	@Override
	public String refreshProgress() {
		StringBuilder sb = new StringBuilder();
		sb.append(getCount()).append('/').append(logIds.size()).append("，其中：");
		appendStat(sb);
		return sb.toString();
	}

	private int getCount() {
		return success.get() + ommitted.get() + failed.get();
	}

	@Override
	public Progress getRealtimeProgress() {
		StringBuilder sb = new StringBuilder();
		if (judgefields != null) {
			sb.append("正在处理：").append(judgefields).append("...\r\n");
		}
		sb.append("已处理 ").append(getCount()).append("条，其中：");
		appendStat(sb);
		// Total is the number of ids; done is the sum of all three counters.
		return new Progress(logIds.size(), getCount(), sb.toString());
	}
}
