/*
 * Checks that every non-ignored source row has a matching target row. Source rows come through a
 * reader opened in init and closed in dispose, so init must run before execute. With a single
 * judge field, rows are buffered and checked 500 at a time with one target query per batch; with
 * several judge fields, each row is looked up on its own. Missing rows, duplicate source keys and
 * failures are written through CompUtil logs and tallied on the counter held by the comparison
 * parameter.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.datacomp.DataCompInput;
import kd.isc.iscb.platform.core.datacomp.DataCompRunner;
import kd.isc.iscb.platform.core.datacomp.param.Counter;
import kd.isc.iscb.platform.core.datacomp.util.CompUtil;
import kd.isc.iscb.platform.core.datacomp.util.ResultType;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public class CheckExistStrategy implements CompStrategy{
	
	private ObjectReader<Map<String, Object>> srcReader = null;

	private DataCompInput input;
	
	private static final int BATCH_SIZE = 500;

	/**
	 * The counter's total is set from the source reader's count before any row is read.
	 */
	@Override
	public void init(DataCompInput input) {
		this.input = input;
		this.srcReader = input.getSrcReader(input.getParam().prepareFilter(), input.getParam().getSourceJudgeFields());
		//初始化复制数目
		getCounter().setTotal_count(srcReader.getTotalCount());
	}

	/**
	 * Any exception from a row, including a cancel signal, is logged against that row with
	 * ResultType.exist and rethrown through D.e, so rows still buffered are left uncompared.
	 */
	@Override
	public void execute(DataCompRunner runner){  /* 数据存在对比 */
		List<Pair<Map<String, Object>, Map<String, Object>>> buffer = new LinkedList<>();
		List<String> tarCandidateKey = input.getParam().getJudgeFields();
		int size = tarCandidateKey.size();
		Map<String, Object> src = readSource();
		while (src != null) {
			try {
				runner.checkCancelSignal();
				executeComp(buffer, tarCandidateKey, size, src);
			} catch (Throwable e) {
				CompUtil.saveCompLog(input, src, null, null, ResultType.exist, e);
				throw D.e(e);
			}
			src = readSource();
		}
		// Flushes the last partial batch: 1,230 unignored single-key rows give two batches of 500
		// inside the loop and 230 here.
		if (!buffer.isEmpty()) {
			batchDataComp(buffer, tarCandidateKey);
		}
	}

	private void executeComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, List<String> tarCandidateKey,
			int size, Map<String, Object> src) throws TaskCancelException {
		if(CompUtil.isIgnored(src)) return;
		Map<String, Object> tmpTar = input.getMapping().translateJudgeFieldsOnly(src);
		// With no judge fields neither branch runs, so the row is not checked.
		if (size == 1) {
			buffer.add(new Pair<>(src, tmpTar));
			if (buffer.size() == BATCH_SIZE) {
				batchDataComp(buffer, tarCandidateKey);
			}
		} else if (size > 1) {
			singleDataComp(src, tmpTar, tarCandidateKey);
		}
	}
	
	/* 单条数据对比 */
	private void singleDataComp(Map<String, Object> src, Map<String, Object> tmpTar, List<String> tarCandidateKey) {
		// Looks up by every judge field, and zero target rows means the row does not exist. The
		// success count grows by the number of rows found, and the failed count grows by count,
		// which is still 0 if getTotalCount was not reached.
		ObjectReader<Map<String, Object>> tarReader = null;
		int count = 0;
		try {
			List<Map<String, Object>> filter = CompUtil.assignTarCandidateKey(tmpTar, tarCandidateKey);
			tarReader = input.getTarReader(filter, tarCandidateKey);
			count = tarReader.getTotalCount();
			if (count < 1) {
				getCounter().incNotExistCount(1);
				CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.exist, null);
			}
			//累加相加结果
			getCounter().incSuccessCount(count);
		} catch(Throwable e) {
			//累加失败结果
			getCounter().incFailedCount(count);
			CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.exist, e);
			throw D.e(e);
		} finally {
			DbUtil.close(tarReader);
		}
	}
	
	/* 批量数据对比 */
	private void batchDataComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, List<String> tarCandidateKey) {
		ObjectReader<Map<String, Object>> tarReader = null;
		int count = 0;
		try {

			String tarCandidateKey1 = tarCandidateKey.get(0);
			List<Map<String, Object>> filterMap = CompUtil.batchFilter(buffer, tarCandidateKey1);
			tarReader = input.getTarReader(filterMap, tarCandidateKey);
			count = tarReader.getTotalCount();
			// Equal counts are taken to mean every buffered row was found; otherwise compData
			// reads the target rows to find the absent keys.
			if(count != buffer.size()) {
				compData(buffer, tarReader, tarCandidateKey1);
			} else {
				buffer.clear();
			}
			//累计相加结果
			getCounter().incSuccessCount(count);
		} catch(Throwable e) {
			//累计失败结果
			getCounter().incFailedCount(count);
			CompUtil.saveCompLogs(input, buffer, null, ResultType.exist, e);
			throw D.e(e);
		}finally {
			DbUtil.close(tarReader);
		}
	}

	/**
	 * Drains the buffer into maps keyed by the D.s form of the first judge field, then removes
	 * every key seen in the target; whatever keys are left are missing. Keys A, B, A, C with
	 * target rows A and C give one duplicate (the second A) and one missing row (B).
	 */
	private void compData(List<Pair<Map<String, Object>, Map<String, Object>>> buffer,
			ObjectReader<Map<String, Object>> tarReader, String tarCandidateKey) {
		Iterator<Pair<Map<String, Object>, Map<String, Object>>> it = buffer.iterator();
		Map<Object, Map<String, Object>> srcMap = new HashMap<>(buffer.size());
		Map<Object, Map<String, Object>> expMap = new HashMap<>(buffer.size());
		while(it.hasNext()) {
			Pair<Map<String, Object>, Map<String, Object>> pair = it.next();
			Map<String, Object> tmpTar = pair.getB();
			Object key = tmpTar.get(tarCandidateKey);
			if(srcMap.containsKey(D.s(key))) {
				IscBizException err = new IscBizException("候选键（" + key + "）在源单中可能存在重复数据行。");
				err.setStackTrace(new StackTraceElement[0]);
				CompUtil.saveCompLog(input, pair.getA(), null, null, null, err);
				getCounter().incDuplicateCount(1);
			} else {
				// This exception reaches batchDataComp, which logs the rows still in the buffer
				// and rethrows.
				if(!isSupportedKeyType(key)){
					throw new IscBizException("源单的候选键（" + key + "）的数据类型(" + key.getClass().getName() + ")在数据对比中不支持。");
				}
				srcMap.put(D.s(key), pair.getA());
				expMap.put(D.s(key), tmpTar);
			}
			it.remove();
		}
		Map<String, Object> tar = input.readTarget(tarReader);
		while(tar != null) {
			Object key = tar.get(tarCandidateKey);
			srcMap.remove(D.s(key));
			expMap.remove(D.s(key));
			tar = input.readTarget(tarReader);
		}
		if(!srcMap.isEmpty()) {
			CompUtil.saveCompLogs(input, srcMap, expMap, ResultType.exist, null);
			getCounter().incNotExistCount(srcMap.size());
		}
	}

	/**
	 * 校验候选键的数据类型是否支持
	 */
	private boolean isSupportedKeyType(Object key) {
		// Strings and integral wrappers pass, and a BigDecimal passes only with scale 0, so 12 is
		// accepted while 12.0 (scale 1) is rejected.
		if(key instanceof String ||
		   key instanceof Long ||
		   key instanceof BigInteger ||
		   key instanceof Integer ||
		   key instanceof Short ||
		   key instanceof Byte
		   ) {
			return true;
		} else if (key instanceof BigDecimal) {
			if (((BigDecimal)key).scale() == 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	private Counter getCounter(){
		return input.getParam().getCounter();
	}
	
	private Map<String, Object> readSource(){
		return input.readSource(srcReader);
	}

	@Override
	public void dispose() {
		DbUtil.close(srcReader);
	}
}
