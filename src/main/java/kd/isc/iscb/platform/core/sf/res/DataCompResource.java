/*
 * Exposes a data comparison scheme to flow scripts as a callable function. Each call creates a
 * comparison execution record from the scheme and a parameter map. It runs the comparison on the
 * calling thread with a progress refresher that only records errors. It then returns the execution
 * record reloaded after the run, or throws the recorded error.
 */
package kd.isc.iscb.platform.core.sf.res;

import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.datacomp.DataCompTask;
import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.datacomp.util.IProgressRefresher;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.parser.ResourceCategory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.script.core.NativeFunction;

public class DataCompResource extends Resource {

	public DataCompResource(ResourceCategory category, long id, String name, String title) {
		super(category, id, name, title);
	}

	@Override
	public Object eval(ScriptContext ctx) {
		return new NativeFunction() {
			@Override
			public String name() {
				return DataCompResource.this.name();
			}

			@Override
			public Object call(ScriptContext ctx, Object[] args) {
				DynamicObject dataCompSchema = getDynamicObject();

				// The first argument must be the map of comparison parameters; any further
				// arguments are ignored.
				@SuppressWarnings({ "unchecked" })
				Map<String, Object> params = (Map<String, Object>) args[0];
				DynamicObject dataCompTask = DataCompTask.createExe(dataCompSchema, params,
						DataCompTask.InitType.SF_SYNC);
				long taskId = dataCompTask.getLong("id");

				Refresher refresher = new Refresher();
				// run() is called directly, so the comparison finishes on this thread before the
				// error check below reads the refresher.
				new DataCompThread(taskId, refresher).run();

				// A failure reported through notifyError is raised here via D.e; on success, the
				// execution record is reloaded from isc_data_comp_exe after the run.
				if (refresher.getError() == null) {
					return BusinessDataServiceHelper.loadSingle(taskId, "isc_data_comp_exe");
				} else {
					throw D.e(refresher.getError());
				}
			}
		};
	}

	// 在流程中调用，不需要运行进度
	public static class Refresher implements IProgressRefresher {

		/**
		 * Last error passed to notifyError; it stays null when the run reports none.
		 */
		private Throwable error;

		@Override
		public void reset() {
		}

		/**
		 * Progress updates are discarded, and both refresh variants return 0.
		 */
		@Override
		public int refresh(int count_for, int count_to) {
			return 0;
		}

		@Override
		public int refresh(int count_for, int count_to, int query_count, int update_count, int ignore_count) {
			return 0;
		}

		@Override
		public void setCount(int sucCount, int errCount) {
		}

		@Override
		public void notifyError(Throwable e) {
			this.error = e;
		}

		@Override
		public void notifyCancel() {
		}

		public Throwable getError() {
			return error;
		}

	}

}
