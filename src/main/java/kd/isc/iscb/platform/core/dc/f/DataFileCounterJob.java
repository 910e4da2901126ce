/*
 * Keeps a running data-migration job's progress counts visible in its database row while it runs.
 * It is a daemon task that checks the job's status on each run. While the status is executing, it
 * copies the counter into the job table and schedules itself again after INTERVAL. Once the status
 * changes it simply does not reschedule, which ends the cycle.
 */
package kd.isc.iscb.platform.core.dc.f;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import kd.bos.db.tx.TX;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.constant.ExecutionStatus;
import kd.isc.iscb.platform.core.task.DaemonTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.io.Counter;

/**
 * 迁移方案作业。当作业执行中时，会定时将计数器的属性更新到数据库中，<br>
 * 作业不再执行后即停止。
 */
public class DataFileCounterJob implements DaemonTask {

	/**
	 * Random per instance, so each counter task has its own scheduling identity.
	 */
	private String id = UUID.randomUUID().toString();
	private DataFileJob job;
	
	public DataFileCounterJob(DataFileJob job) {
		this.job = job;
	}
	
	@Override
	public String getId() {
		return id;
	}

	@Override
	public void run() {
		ExecutionStatus status = job.getStatus();
		// Rescheduling only inside this branch is what stops the loop; no other stop call is
		// needed.
		if (status == ExecutionStatus.EXECUTIONING) {
			refreshDataToDB();
			ScheduleManager.submit(this, INTERVAL);
		}
	}
	
	private boolean refreshDataToDB() {
	    Counter counter = job.getCounter();
	    if (counter != null) {
	    	Connection cn = null;
	    	try {
	    		Timestamp now = new Timestamp(System.currentTimeMillis());
	        	// The fstate='R' filter means rows already moved to a final state by the job
	        	// logger are left untouched even if one last refresh runs late.
	        	String sql = "UPDATE " + job.getAction().getJobTableName() + " SET fmodifytime=?, ftotal_count=?, fsuccess_count=?, ffailed_count=?, fignored_count=?, fdeal_bytes=? WHERE fstate='R' and fid=" + job.getJob().getPkValue();
	        	long deal_bytes;
	        	// Export reports bytes read from the source, import reports bytes loaded; the same
	        	// rule appears in the logger's final update.
	        	if(job.getAction() == DataFileAction.EXPORT){
	        		deal_bytes = counter.getReadBytes();
	        	}else{
	        		deal_bytes = counter.getLoadBytes();
	        	}
	        	int totalCount;
	        	// Import writes -1 as the total, while export writes the counter's total.
	        	if(job.getAction() == DataFileAction.IMPORT){
	        		totalCount = -1;
	        	}else{
	        		totalCount = counter.getTotalCount();
	        	}
	        	
	        	List<Object> values = Arrays.asList(now, totalCount, counter.getSuccessCount(), counter.getFailedCount(), counter.getIgnoredCount(), deal_bytes);
	        	List<Integer> types = Arrays.asList(Types.TIMESTAMP, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.BIGINT);
	    		cn = TX.getConnection("ISCB", false); 
	    		// Reports whether exactly one running row matched the filter.
	    		return DbUtil.executeUpdate(cn, sql, values, types) == 1;
	    	} catch (Throwable e) {
	    		logger.warn(e);
	    		return true;
	    	} finally {
	    		// The connection is closed in every path, including when the update throws and
	    		// only a warning is logged.
	    		DbUtil.close(cn, true);
	    	}
	    }
	    return false;
	}
	
	public static final int INTERVAL = 5;

	private static Log logger = LogFactory.getLog(DataFileCounterJob.class);
}
