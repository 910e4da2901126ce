/*
 * Checks that each non-ignored source row has a target row and that their field values agree under
 * a compiled expression. init opens the source reader, fetches the field lists and compiles the
 * expression, so it must run before execute. With one judge field, rows are batched 500 at a time;
 * with several, each row is fetched on its own. A missing target row is logged as
 * ResultType.exist, a false expression result as ResultType.update, and both are tallied on the
 * shared counter.
 */
package kd.isc.iscb.platform.core.datacomp.strategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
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
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

public class CheckUpdateStrategy implements CompStrategy {

	private ObjectReader<Map<String, Object>> srcReader = null;

	private DataCompInput input;
	
	private static final int BATCH_SIZE = 500;
	private Script script;
	private List<String> tarList;
	private List<String> tarCandidateKey;

	/**
	 * 初始化
	 */
	@Override
	public void init(DataCompInput input) {
		// tarList names the target fields used both to translate source rows and to read target
		// rows; the expression from getTsExpress is compiled once here and reused for every pair.
		this.input = input;
		this.tarList = input.getParam().getTarFieldsForUpdate();
		this.srcReader = input.getSrcReader(input.getParam().prepareFilter(), input.getParam().getSrcFieldsForUpdate());
		//初始化复制数目
		getCounter().setTotal_count(srcReader.getTotalCount());
		this.script =  Script.compile(input.getParam().getTsExpress());
		//候选键
		this.tarCandidateKey = input.getParam().getJudgeFields();
	}
	
	private Counter getCounter(){
		return input.getParam().getCounter();
	}

	/**
	 * 执行数据对比
	 */
	@Override
	public void execute(DataCompRunner runner) {
		List<Pair<Map<String, Object>, Map<String, Object>>> buffer = new LinkedList<>();
		int size = tarCandidateKey.size();
		Map<String, Object> src = readSource();
		while(src != null) {
			try {
				runner.checkCancelSignal();
				if(!CompUtil.isIgnored(src)) {
					doComp(buffer, size, src);
				}
			} catch (Throwable e) {
				CompUtil.saveCompLog(input, src, null, null, ResultType.update, e);
				throw D.e(e);
			}
			src = readSource();
		}
		if (!buffer.isEmpty()) {
			batchDataComp(buffer);
		}
	}

	/**
	 * Translates the source row onto the target update fields, then buffers it when there is one
	 * judge field or looks it up at once when there are several; with none it does nothing
	 * further.
	 */
	private Map<String, Object> doComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer, int size,
			Map<String, Object> src) {
		Map<String, Object> tmpTar = input.getMapping().translateByAppointedField(src, tarList);
		if (size == 1) {
			buffer.add(new Pair<>(src, tmpTar));
			if (buffer.size() == BATCH_SIZE) {
				batchDataComp(buffer);
			}
		} else if (size > 1) {
			singleDataComp(src, tmpTar);
		}
		return tmpTar;
	}
	
	private void singleDataComp(Map<String, Object> src, Map<String, Object> tmpTar) {
		ObjectReader<Map<String, Object>> tarReader = null;
		int count = 0;
		try {
			List<Map<String, Object>> filter = CompUtil.assignTarCandidateKey(tmpTar, tarCandidateKey);
			tarReader = input.getTarReader(filter, tarList);
			count = tarReader.getTotalCount();
			// Absence is logged as ResultType.exist, as in the existence check; when rows are
			// found, only the first one read is compared.
			if (count < 1) {
				getCounter().incNotExistCount(1);
				CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.exist, null);
			}else {
				Map<String, Object> target = input.readTarget(tarReader);
				compUpdate(src, target, tmpTar);
			}
			getCounter().incSuccessCount(count);
		} catch(Throwable e) {
			getCounter().incFailedCount(count);
			CompUtil.saveCompLog(input, src, null, tmpTar, ResultType.update, e);
			throw D.e(e);
		} finally {
			DbUtil.close(tarReader);
		}
	}
	
	/**
	 * Mutates src and target in place: a timestamp field whose configured type contains "date"
	 * (for example "datetime") is replaced by its D.t conversion before the expression sees it.
	 * The expression receives the rows as src and tar and must return a Boolean, and a false
	 * result is logged as an update mismatch and counted. Any exception, including the non-Boolean
	 * case, is rethrown as an IscBizException that carries the expression and the context.
	 */
	private void compUpdate(Map<String, Object> src, Map<String, Object> target, Map<String, Object> expTar) {
		//对源端时间戳字段转换
		Pair<String, String> srcTsField = input.getParam().getSrcTsField();
         if (getTsType(srcTsField).contains("date")){
        	 String tsFiled = getTsFiled(srcTsField);
        	 Object o = src.get(tsFiled);
        	 src.put(tsFiled, D.t(o));
         }
		//对比端时间戳字段转换
        Pair<String, String> tarTsField = input.getParam().getTarTsField();
        if (getTsType(tarTsField).contains("date")){
       	 String tsFiled = getTsFiled(tarTsField);
       	 Object o = target.get(tsFiled);
       	 target.put(tsFiled, D.t(o));
        }
		
		Map<String, Object> ctx = new LinkedHashMap<>(3);
		ctx.put("src", src);
		ctx.put("tar", target);
		try {
			Object eval = script.eval(ctx);
			if(!(eval instanceof Boolean)){  /* 表达式执行后不是返回布尔值 */
				throw new UnsupportedOperationException("不支持的表达式");
			}
			if (!D.x(eval)) {
				CompUtil.saveCompLog(input, src, target, expTar, ResultType.update, null);
				getCounter().incNotUpdateCount(1);
			}
		} catch (Exception e) {
			throw new IscBizException("表达式执行过程发生错误,表达式为：" + input.getParam().getTsExpress() 
					+ "\n数据为：" + ctx, e);
		}
	}

	private String getTsFiled(Pair<String, String> tarTsField) {
		return tarTsField.getA();
	}

	private String getTsType(Pair<String, String> srcTsField) {
		return srcTsField.getB();
	}

	/* 批量数据对比 */
	private void batchDataComp(List<Pair<Map<String, Object>, Map<String, Object>>> buffer) {
		// Always reads the target rows, because every found pair needs its fields compared, not
		// only counted.
		ObjectReader<Map<String, Object>> tarReader = null;
		int count = 0;
		try {
			String tarCandidateKey1 = tarCandidateKey.get(0);
			List<Map<String, Object>> filterMap = CompUtil.batchFilter(buffer, tarCandidateKey.get(0));
			tarReader = input.getTarReader(filterMap, tarList);
			count = tarReader.getTotalCount();
			compData(buffer, tarReader, tarCandidateKey1);
			//累计相加结果
			getCounter().incSuccessCount(count);
		} catch(Throwable e) {
			//累计失败结果
			getCounter().incFailedCount(count);
			CompUtil.saveCompLogs(input, buffer, null, ResultType.update, e);
			throw D.e(e);
		}finally {
			DbUtil.close(tarReader);
		}
	}

	/**
	 * Keys here are the raw judge-field values compared with their own equals, not a D.s string,
	 * so values of different Java types, such as Long 5 and Integer 5, do not match. A target row
	 * whose key is not in srcMap is logged as a possible duplicate in the target. This covers keys
	 * that were never buffered and keys whose source row an earlier target row already matched.
	 */
	private void compData(List<Pair<Map<String, Object>, Map<String, Object>>> buffer,
			ObjectReader<Map<String, Object>> tarReader, String tarCandidateKey) {
		Map<Object, Map<String, Object>> srcMap = new HashMap<>(buffer.size());
		Map<Object, Map<String, Object>> expMap = new HashMap<>(buffer.size());
		Iterator<Pair<Map<String, Object>, Map<String, Object>>> it = buffer.iterator();
		while(it.hasNext()) {
			Pair<Map<String,Object>,Map<String,Object>> pair = it.next();
			Map<String, Object> src = pair.getA();
			Map<String, Object> tmpTar = pair.getB();
			Object e = tmpTar.get(tarCandidateKey);
			if(srcMap.containsKey(e)) {
				IscBizException err = new IscBizException("候选键（" + e + "）在源单中可能存在重复数据行。");
				err.setStackTrace(new StackTraceElement[0]);
				CompUtil.saveCompLog(input, src, null, null, null, err);
				getCounter().incDuplicateCount(1);
			} else {
				srcMap.put(e, src);
				expMap.put(e, tmpTar);
			}
			it.remove();
		}
		Map<String, Object> tar = input.readTarget(tarReader);
		while(tar != null) {
			Object key = tar.get(tarCandidateKey);
			Map<String, Object> tempSrc = srcMap.remove(key);
			Map<String, Object> expectMap = expMap.remove(key);
			if(tempSrc != null) {
				compUpdate(tempSrc, tar, expectMap);
			} else {	/* 目标单的候选键在源单中找不到 */
				IscBizException e = new IscBizException("候选键（" + key + "）在目标单中可能存在重复数据行。");
				e.setStackTrace(new StackTraceElement[0]);
				CompUtil.saveCompLog(input, null, tar, null, null, e);
			}
			tar = input.readTarget(tarReader);
		}
		// Leftover source rows had no target row and are logged as ResultType.exist.
		if(!srcMap.isEmpty()) {
			CompUtil.saveCompLogs(input, srcMap, expMap, ResultType.exist, null);
			getCounter().incNotExistCount(srcMap.size());
		}
	}
	
	private Map<String, Object> readSource(){
		return input.readSource(srcReader);
	}

	/**
	 * 清理数据
	 */
	@Override
	public void dispose() {
		DbUtil.close(this.srcReader);
	}

}
