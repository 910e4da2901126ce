/*
 * Exposes a data copy trigger scheme to flow scripts as a function that starts a copy and waits
 * for it. The call's arguments are matched by position to the scheme's declared parameters, and an
 * execution is created from them. doCopy marks that execution running, registers its state with
 * the schedule manager and runs the copy on the calling thread. The call returns the execution's
 * id, number and resulting state.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.platform.core.dc.DataCopyTaskState;
import kd.isc.iscb.platform.core.dc.e.DataCopyRunner;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class DataCopyTriggerResource extends Resource {

	public DataCopyTriggerResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new NativeFunction() {
			@Override
			public String name() {
				return DataCopyTriggerResource.this.name();
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				DynamicObject trigger = getDynamicObject();

				Map<String, Object> filter_params = prepareFilteParams(args, trigger);

				DynamicObject execution = DataCopyTask.create(trigger, filter_params, DataCopyTask.InitType.SF_SYNC);

				String state = doCopy(execution);

				return compositeReturns(execution, state);
			}

			// A LinkedHashMap keeps the returned keys in id, number, state order.
			private Map<String, Object> compositeReturns(DynamicObject execution, String state) {
				Map<String, Object> returns = new LinkedHashMap<String, Object>();
				returns.put(ID, execution.get(ID));
				returns.put(NUMBER, execution.get(NUMBER));
				returns.put(STATE, state);

				return returns;
			}

		};
	}

	/**
	 * Returns "N" without running when the execution cannot be marked as starting. Otherwise it
	 * returns the state from setSuccess, or on failure saves an error log, marks the execution
	 * failed and rethrows.
	 */
	public static String doCopy(DynamicObject execution) {
		long id = D.l(execution.getPkValue());
		String state = D.s(execution.get(STATE));
		if (setRunning(id, state) == false) {// 标记任务开始运行失败，直接返回"N"。
			return "N";
		}

		DataCopyRunner runner = new DataCopyRunner(execution);
		// The state task is submitted before run(), so it is in place for the whole synchronous
		// run on this thread.
		ScheduleManager.submit(new DataCopyTaskState(runner), 5);

		try {
			runner.run();
			return DataCopyTask.setSuccess(runner.getParam(), null);
		} catch (Throwable e) {
			DataCopyTask.saveErrorLog(runner.getParam(), e, null, null);
			// The error is logged and the execution marked failed before rethrowing, so the caller
			// still receives the original throwable.
			DataCopyTask.setFailed(runner.getParam(), e, null, true);
			throw e;
		}
	}

	/**
	 * An execution already in state "R" is reused as is; any other state goes through setStarting,
	 * and a false result there makes doCopy return "N".
	 */
	private static boolean setRunning(long id, String state) {
		// 已经运行的任务，继续使用此任务
		if ("R".equals(state)) {
			return true;
		}

		return DataCopyTaskState.setStarting(id, state, true);
	}

	private Map<String, Object> prepareFilteParams(Object[] args, DynamicObject obj) {
		DynamicObjectCollection c = obj.getDynamicObjectCollection("params_entryentity");
		checkArgs(args, obj, c);

		Map<String, Object> params = new HashMap<String, Object>(c.size());
		// index starts at -1 and is pre-incremented, so the first parameter row takes args[0];
		// e.g. rows a, b with arguments (1, 2) give {a=1, b=2}. A repeated parameter name keeps
		// the later value.
		int index = -1;
		for (DynamicObject item : c) {
			String name = D.s(item.get("params_name"));
			Object value = args[++index];

			params.put(name, value);
		}

		return params;
	}

	private void checkArgs(Object[] args, DynamicObject obj, DynamicObjectCollection c) {
		// A call with zero arguments is always rejected, and the argument count must equal the
		// number of parameter rows; e.g. 3 rows with 2 arguments throws.
		if (args.length == 0) {
			throw new UnsupportedOperationException("没有提供用于调用启动方案（" + obj.get(NUMBER) + "）的参数！");
		}
		if (c.size() != args.length) {
			throw new UnsupportedOperationException(
					"启动方案（" + obj.get(NUMBER) + "）要求" + c.size() + "个参数值，实际提供了" + args.length + "个！");
		}
	}

	private static final String STATE = "state";
	private static final String ID = "id";
	private static final String NUMBER = "number";

}
