/*
 * Starts a data-copy trigger synchronously as a flow step. First it creates a copy execution
 * record through DataCopyTask.create with InitType SF_SYNC, using either evaluated parameters or
 * evaluated filter rows. Next it publishes that record's primary key to a flow variable and runs
 * DataCopyTriggerResource.doCopy. The resulting state is published to a second variable. Both
 * setters are optional.
 */
package kd.isc.iscb.platform.core.sf.runtime.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.sf.ExprSetter;
import kd.isc.iscb.platform.core.sf.res.DataCopyTriggerResource;
import kd.isc.iscb.platform.core.sf.util.ExprUtil;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.plugin.Application;

public class DataCopyTriggerApplication implements Application {

	private DynamicObject trigger;
	private Map<String, Object> params;
	private List<Map<String, Object>> filterList;
	private ExprSetter executionVarSetter;
	private ExprSetter stateVarSetter;

	private DataCopyTriggerApplication(DynamicObject trigger, ExprSetter executionVarSetter,
			ExprSetter stateVarSetter) {
		this.trigger = trigger;
		this.executionVarSetter = executionVarSetter;
		this.stateVarSetter = stateVarSetter;
	}

	public DataCopyTriggerApplication(DynamicObject trigger, Map<String, Object> paramGetterMap,
			ExprSetter executionVarSetter, ExprSetter stateVarSetter) {
		this(trigger, executionVarSetter, stateVarSetter);
		this.params = paramGetterMap;
	}

	public DataCopyTriggerApplication(DynamicObject trigger, List<Map<String, Object>> filterList,
			ExprSetter executionVarSetter, ExprSetter stateVarSetter) {
		this(trigger, executionVarSetter, stateVarSetter);
		this.filterList = filterList;
	}

	@Override
	public void compile(VariableScope scope) {}

	@Override
	public void invoke(Execution e) {
		// An empty parameter map selects the filter-row path.
		DynamicObject execution = CollectionUtils.isEmpty(params) ? initByFilters(e) : initByParams(e);
		if (executionVarSetter != null) {
			// The execution key is published before the copy runs, so the variable is set even
			// when the copy fails.
			executionVarSetter.set(e, execution.getPkValue());
		}
		
		// Stays null only if both doCopy and the state reload fail; the state variable then
		// receives null.
		String state = null;
		try {
			state = DataCopyTriggerResource.doCopy(execution);
		} catch (Exception ex) {
			// On failure no state is returned, so the "state" field is re-read from the persisted
			// isc_data_copy_execution record before the original exception is rethrown. If this
			// reload throws, its exception propagates instead.
			DynamicObject exe = BusinessDataServiceHelper.loadSingle(execution.getPkValue(),
					"isc_data_copy_execution", "state");
			state = exe.getString("state");
			throw ex;
		} finally {
			// Running in finally publishes the state on success and on failure alike.
			if (stateVarSetter != null) {
				stateVarSetter.set(e, state);
			}
		}
	}

	private DynamicObject initByParams(Execution e) {
		// Each parameter value is an expression evaluated against the execution; the configured
		// map is left untouched.
		Map<String, Object> filterParams = new HashMap<>(params.size());
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			String key = entry.getKey();
			Object value = ExprUtil.evalAssignValue(e, entry.getValue());
			filterParams.put(key, value);
		}
		return DataCopyTask.create(trigger, filterParams, DataCopyTask.InitType.SF_SYNC);
	}

	private DynamicObject initByFilters(Execution e) {
		List<Map<String, Object>> pushFilters = new ArrayList<>(filterList.size());
		for (Map<String, Object> filter : filterList) {
			// The row is copied so only "filter_value" is replaced by its evaluated value and the
			// configured row stays reusable.
			Map<String, Object> temp = new HashMap<>(filter);
			temp.put("filter_value", ExprUtil.evalAssignValue(e, filter.get("filter_value")));
			pushFilters.add(temp);
		}
		Map<String, Object> data = constructPushData(pushFilters);
		// Filter rows travel inside the data map; the three null arguments are left unset for this
		// path.
		return DataCopyTask.create(trigger, null, null, null, data, DataCopyTask.InitType.SF_SYNC);
	}

	/**
	 * "$is_filter" set to TRUE marks the data as filter-based, and "$filter_items" carries the
	 * evaluated rows.
	 */
	private Map<String, Object> constructPushData(List<Map<String, Object>> filters) {
		Map<String, Object> data = new HashMap<>();
		data.put("$is_filter", Boolean.TRUE);
		data.put("$filter_items", filters);
		return data;
	}

	@Override
	public String toString() {
		return "DataCopyTriggerApplication：" + trigger.getString("number");
	}
}
