/*
 * Job that checks service-flow process instances in batches of 500, ordered by fid, for an
 * fcontext_tag length above MAX_SIZE. run first counts the rows for progress, then pages with a
 * "fid greater than last seen" query until a batch comes back empty. It checks for cancellation
 * and pauses 50 ms between batches. Hits are grouped by service flow id in hashMap, and the map is
 * saved as JSON in the check log when the scan ends. The progress methods read index, counts and
 * hashMap.
 */
package kd.isc.iscb.platform.core.check;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.task.SignalManager;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

public class CheckSFBigLogsJob implements Job {

	public static final JobFactory FACTORY = new CheckSFBigLogsJobFactory();
	private static final int BATCH_SIZE = 500;
	public static final int MAX_SIZE = 20000000;
	/**
	 * Maps each service flow id to the largest oversized context length seen for it. The map's
	 * size is the figure that the summary and progress messages report.
	 */
	private Map<Long, Long> hashMap = new ConcurrentHashMap<Long, Long>();
	private long counts;
	private String params;
	private String title;
	
	/**
	 * Number of batches checked so far. Multiplied by BATCH_SIZE, it gives the approximate count
	 * of processed rows.
	 */
	private AtomicInteger index = new AtomicInteger(0);
	
	public CheckSFBigLogsJob(String title, String params) {
		this.params = params;
		this.title = title;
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

	@Override
	public void run() {
		String sql = "SELECT FID FROM t_isc_sf_proc_inst";
		Connection cn = TX.getConnection("ISCB", false);
		try{
			counts = DbUtil.executeCount(cn, sql, Collections.<Object>emptyList(), Collections.<Integer>emptyList());
			// With no rows the scan is skipped and the check log is left untouched.
			if(counts > 0) {
				List<Long> ids = getFirstIdsList(cn);
				checkBigLogs(cn, ids); 
				index.incrementAndGet();
				// Keyset paging: the last fid of each batch becomes the lower bound for the next,
				// which relies on the ascending ORDER BY.
				long minId = ids.get(ids.size() - 1);
				while (true) {
					SignalManager.checkCancelSignal();
					List<Long> oids = getOtherIdsList(cn,minId);
					if(oids.isEmpty()) {
						updateCheckLog(cn);
						break;
					}
					checkBigLogs(cn, oids);
					index.incrementAndGet();
					minId = oids.get(oids.size() - 1);
					D.sleep(50);
				}
			}
		}finally{
			DbUtil.close(cn, true);
		}
	}

	private void updateCheckLog(Connection cn) {
		String sql = "SELECT fid from T_ISC_CHECK_LOG";
		long count = DbUtil.executeCount(cn, sql, Collections.<Object>emptyList(), Collections.<Integer>emptyList());
		String updateSql;
		// The result is stored in the row with fid 1. That row is updated when the table has any
		// row, and inserted when the table is empty.
		if(count > 0) {
			updateSql = "UPDATE T_ISC_CHECK_LOG SET fcontent = ?,fcreatedate = ? where fid = ?";
		}else {
			updateSql = "INSERT INTO T_ISC_CHECK_LOG (fcontent,fcreatedate,fid) values (?,?,?)";
		}
		List<Object> values = new ArrayList<Object>(3);
		List<Integer> types = new ArrayList<Integer>(3);
		values.add(Json.toString(hashMap));
		values.add(new Timestamp(System.currentTimeMillis()));
		values.add(1);
		types.add(Types.VARCHAR);
		types.add(Types.TIMESTAMP);
		types.add(Types.BIGINT);
		DbUtil.executeUpdate(cn, updateSql, values, types);
	}

	@Override
	public long getOwnerId() {
		// Derived only from params, so two jobs with the same parameter string get the same owner
		// id.
		return Hash.mur64(params.getBytes(D.UTF_8));
	}
	
	private List<Long> getOtherIdsList(Connection cn,long minId){
		String sql = "SELECT top " + BATCH_SIZE +" fid FROM t_isc_sf_proc_inst where fid >" + minId + " ORDER BY fid";
		return getIdsBySql(cn,sql);
	}

	private List<Long> getFirstIdsList(Connection cn){
		String firstSql = "SELECT top " + BATCH_SIZE +" fid FROM t_isc_sf_proc_inst ORDER BY fid";
		return getIdsBySql(cn,firstSql);
	}

	private List<Long> getIdsBySql(Connection cn, String sql) {
		List<Long> ids = new ArrayList<Long>(BATCH_SIZE);
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.<Object>emptyList(), Collections.<Integer>emptyList());
		for(DataRow data = reader.read(); data != null ; data = reader.read()){
			ids.add(D.l(data.get("fid")));
		}
		return ids;
	}
	
	private void checkBigLogs(Connection cn,List<Long> ids) {
		List<Object> values = new ArrayList<Object>(ids.size());
		List<Integer> types = new ArrayList<Integer>(ids.size());
		StringBuilder sql = new StringBuilder();
		// One placeholder per id. The length filter means only oversized instances come back.
		sql.append("select freleased_flow , length(fcontext_tag) as context_length from t_isc_sf_proc_inst where fid in(");
		for(int i = 0; i < ids.size(); i++) {
			sql.append('?');
			if(i < ids.size() - 1) {
				sql.append(',');
			}
			values.add(ids.get(i));
			types.add(Types.BIGINT);
		}
		sql.append(')');
		sql.append("AND LENGTH(fcontext_tag) > ").append(MAX_SIZE);
		ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql.toString(), values, types);
		for(DataRow data = reader.read(); data != null ; data = reader.read()){
			Flow flow = ServiceFlowParser.getFlow(D.l(data.get("freleased_flow")));
			long flowId = ServiceFlowParser.getServiceFlowId(flow);
			// Several instances of one flow collapse into one entry holding the larger length; for
			// example, 25000000 then 30000000 leaves 30000000.
			hashMap.put(flowId, Math.max(D.l(hashMap.get(flowId)), D.l(data.get("context_length"))));
		}
	}
	@Override
	public String getJobSummary() {
		if(hashMap.isEmpty()) {
			return "检测完成，无异常数据";
		}else {
			return "检测完成，其中存在超过20M字节大数据服务流程日志共" + hashMap.size() + "条\r\n请关闭页面查看结果";
		}
	}

	@Override
	public String refreshProgress() {
		StringBuilder sb = new StringBuilder();
		sb.append(index.get() * BATCH_SIZE).append('/').append(counts).append("，其中：");
		return sb.toString();
	}

	@Override
	public Progress getRealtimeProgress() {
		StringBuilder sb = new StringBuilder();
		// index*BATCH_SIZE overshoots after a partial last batch. For example, 1203 rows give 3
		// batches, or 1500, hence this check and the min below, which shows 1203.
		if(index.get() * BATCH_SIZE < counts) {
			sb.append("正在处理第").append(index.get() * BATCH_SIZE + 1).append("条数据...\r\n");
		}
		sb.append("已处理 ").append(Math.min(index.get() * BATCH_SIZE, counts)).append("条，其中存在超过20M字节大数据服务流程日志共：").append(hashMap.size()).append("条...\r\n请稍后关闭页面查看结果\r\n");
		return new Progress(D.i(counts),index.get() * BATCH_SIZE,sb.toString());
	}
	
	
}
