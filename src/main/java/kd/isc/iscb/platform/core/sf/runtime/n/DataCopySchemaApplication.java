/*
 * Runs a data-copy schema as one flow step. It builds a DataCopyParam from either a key/value
 * parameter map or a list of filter rows, evaluating each configured value against the current
 * execution. It then calls DataCopySchemaResource.doDataCopy and writes the returned source and
 * target ID lists to flow variables. Each output is a pair of an ExprSetter and a flag saying
 * whether the variable holds a list; a null setter means that output is dropped. Failures are
 * raised as IscBizException carrying a JSON snapshot of the last source and target data.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.res.dc.DataCopySchemaResource;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.except.TaskCancelException;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class DataCopySchemaApplication implements Application {

	private DynamicObject dc;
	private Map<String, Object> params;
	private List<Map<String, Object>> filterList;
	private Pair<ExprSetter, Boolean> srcSetter;
	private Pair<ExprSetter, Boolean> tarSetter;

	/**
	 * Shared by both public constructors; each public constructor then fills exactly one of params
	 * or filterList.
	 */
	private DataCopySchemaApplication(DynamicObject dc, Pair<ExprSetter, Boolean> srcSetter,
			Pair<ExprSetter, Boolean> tarSetter) {
		this.dc = dc;
		this.srcSetter = srcSetter;
		this.tarSetter = tarSetter;
	}

	public DataCopySchemaApplication(DynamicObject dc, Map<String, Object> params,
			Pair<ExprSetter, Boolean> srcSetter, Pair<ExprSetter, Boolean> tarSetter) {
		this(dc, srcSetter, tarSetter);
		this.params = params;
	}

	public DataCopySchemaApplication(DynamicObject dc, List<Map<String, Object>> filterList,
			Pair<ExprSetter, Boolean> srcSetter, Pair<ExprSetter, Boolean> tarSetter) {
		this(dc, srcSetter, tarSetter);
		this.filterList = filterList;
	}

	@Override
	public void compile(VariableScope scope) {}

	@Override
	public void invoke(Execution e) {

		// A non-empty filter list selects the filter path; otherwise the parameter map is used.
		DataCopyParam param = CollectionUtils.isEmpty(filterList) ? initByParams(e) : initByFilters(e);
		try {
			Pair<List<Object>, List<Object>> pair = DataCopySchemaResource.doDataCopy(param);
			// Source IDs come from the pair's first element and target IDs from its second.
			setVarValue(e, srcSetter, pair.getA());
			setVarValue(e, tarSetter, pair.getB());
		} catch (Throwable err) {
			handleError(err);
			if (err instanceof TaskCancelException) {
				throw err;
			}
			
		}
	}

	/**
	 * Always throws. The message attached as data holds the last source and target data read back
	 * from DataCopySchemaResource, each JSON text passed through StringUtil.trim with a limit of
	 * 2000. An IscBizException is rethrown as-is, keeping its message and type; any other
	 * throwable is wrapped with the original as its cause.
	 */
	private void handleError(Throwable err) {
		String data = "来源数据：\r\n" + StringUtil.trim(Json.toString(DataCopySchemaResource.getLastSrc()), 2000)
				+ "\r\n\r\n目标数据：\r\n" + StringUtil.trim(Json.toString(DataCopySchemaResource.getLastTar()), 2000);
		if (err instanceof IscBizException) {
			IscBizException err2 = (IscBizException) err;
			err2.setData(data);
			throw err2;
		}
		IscBizException err2 = new IscBizException(err.getMessage(), err);
		err2.setData(data);
		throw err2;
	}

	/**
	 * Keys are kept; each value is an expression evaluated against the execution, so the
	 * configured map itself is never changed.
	 */
	private DataCopyParam initByParams(Execution e) {
		Map<String, Object> filterParams = new HashMap<>(params.size());
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			Object value = ExprUtil.evalAssignValue(e, entry.getValue());
			filterParams.put(key, value);
		}
		return new DataCopyParam(dc, filterParams);
	}

	private DataCopyParam initByFilters(Execution e) {
		List<Map<String, Object>> pushFilters = new ArrayList<>(filterList.size());
		for (Map<String, Object> filter : filterList) {
			// Each row is copied so only its "filter_value" is replaced by the evaluated value,
			// leaving the configured rows reusable by later invocations.
			Map<String, Object> temp = new HashMap<>(filter);
			temp.put("filter_value", ExprUtil.evalAssignValue(e, filter.get("filter_value")));
			pushFilters.add(temp);
		}
		return new DataCopyParam(dc, pushFilters);
	}

	/**
	 * For a list variable the whole ID list is stored. For a scalar variable one ID is stored as
	 * itself, for example [101] becomes 101, no IDs store null, and two or more IDs raise
	 * IllegalArgumentException.
	 */
	private void setVarValue(Execution e, Pair<ExprSetter, Boolean> setter, List<Object> pks) {
		
		ExprSetter s = setter.getA();
		if (s != null) {
			if (setter.getB()) {
                // 变量为数组
				s.set(e, pks);
			} else {
				if (pks.size() == 1) {
					s.set(e, pks.get(0));
				} else if (pks.size() == 0) {
					s.set(e, null);
				} else {
					throw new IllegalArgumentException("集成方案的输出变量" + s.getExpr() + "不是多值类型，无法接收ID列表!");
				}
			}
		}
	}

	@Override
	public String toString() {
		// Identifies the step by the schema's "number" field.
		return "DataCopySchemaApplication：" + dc.getString("number");
	}
}
