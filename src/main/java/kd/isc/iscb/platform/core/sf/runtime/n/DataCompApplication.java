/*
 * Flow node that runs a data comparison. It evaluates the input expressions and creates a
 * comparison task from the schema. It then calls the task runner's run method directly, reloads
 * the task record, and writes its source rows and counters into the optional output variables held
 * in the configuration map.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.res.DataCompResource;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class DataCompApplication implements Application {
	private DynamicObject schema;
	/**
	 * Holds the input expressions under input and optional targets under src_data_var (a setter
	 * paired with a Boolean flag) and state_var.
	 */
	private Map<String,Object> map;
	
	public DataCompApplication(DynamicObject schema, Map<String,Object> map) {
		this.schema = schema;
		this.map = map;
	}
	
	@Override
	public void compile(VariableScope scope) {
	}

	@SuppressWarnings("unchecked")
	@Override
	public void invoke(Execution e) {
		Map<String,Object> params = getInputMap((Map<String,Object>)map.get("input"), e);
		DynamicObject dataCompTask = DataCompTask.createExe(this.schema, params,DataCompTask.InitType.SF_SYNC);
		long taskId = dataCompTask.getLong("id");
		DataCompResource.Refresher refresher = new DataCompResource.Refresher();
		// The refresher passed to the run is the one whose getError is checked only after run
		// returns.
		new DataCompThread(taskId, refresher).run();
		setOutputVar(e, taskId, refresher);
	}

	private void setOutputVar(Execution e, long taskId, DataCompResource.Refresher refresher) {
		// An error recorded by the refresher ends the call with the exception thrown from D.e, and
		// no output variable is written.
		if(refresher.getError() == null) {
			DynamicObject task = BusinessDataServiceHelper.loadSingle(Long.valueOf(taskId), "isc_data_comp_exe");
			setSrcDataVar(e, task);
			setStateVar(e, task);
		} else {
			throw D.e(refresher.getError());
		}
	}

	@SuppressWarnings("unchecked")
	private void setSrcDataVar(Execution e, DynamicObject task) {
		if(this.map.get("src_data_var") == null) {
			return;
		}
		QFilter filter = new QFilter("data_comp_exe", "=", task.getString("id"));
		// Reads at most 1000 detail rows, newest first, and parses each row's source_data as JSON.
		DynamicObject[] collection = BusinessDataServiceHelper.load("isc_data_comp_exe_det", "source_data", new QFilter[] {filter}, "createtime desc", 1000);
		List<Object> srcData = new ArrayList<Object>(collection.length);
		for(DynamicObject object : collection) {
			srcData.add(Json.toObject(object.getString("source_data")));
		}
		Pair<ExprSetter, Boolean> pair = (Pair<ExprSetter, Boolean>)this.map.get("src_data_var");
		setVarValue(e,pair,srcData);
	}
	
	private void setStateVar(Execution e, DynamicObject task) {
		if(this.map.get("state_var") == null) {
			return;
		}
		// Counters are renamed: source_count becomes total, tar_no_exist_count becomes
		// not_existed, tar_no_syn_count becomes changed, and execute_count becomes sync.
		Map<String,Object> stateResult = new HashMap<String,Object>(7);
		stateResult.put("state", task.get("state"));
		stateResult.put("id", task.get("id"));
		stateResult.put("number", task.get("number"));
		stateResult.put("total", task.get("source_count"));
		stateResult.put("not_existed", task.get("tar_no_exist_count"));
		stateResult.put("changed", task.get("tar_no_syn_count"));
		stateResult.put("sync", task.get("execute_count"));
		ExprSetter stateSetter = (ExprSetter)this.map.get("state_var");
		stateSetter.set(e, stateResult);
	}
	
	private void setVarValue(Execution e, Pair<ExprSetter, Boolean> setter,List<Object> list) {
		ExprSetter s = setter.getA();
		if (s != null) {
			// When the flag passes D.x, the setter gets the whole list. Otherwise it gets the only
			// element, null for an empty list, and an error for two or more rows.
			if(D.x(setter.getB())) {
				s.set(e, list);
			} else if(list.size() == 1) {
				s.set(e, list.get(0));
			} else {
				if(!list.isEmpty()) {
					throw new IllegalArgumentException("数据对比的输出源单" + s.getExpr() + "不是多值类型，无法接收ID列表!");
				}
				s.set(e, null);
			}
		}
	}

	private Map<String, Object> getInputMap(Map<String,Object> input, Execution e) {
		// Each configured input expression is evaluated against the execution, and the configured
		// order is kept.
		Map<String, Object> dcInput = new LinkedHashMap<String, Object>(input.size());
		for (Map.Entry<String, Object> entry : input.entrySet()) {
			dcInput.put(entry.getKey(), ExprUtil.evalAssignValue(e, entry.getValue()));
		}
		return dcInput;
	}

}
