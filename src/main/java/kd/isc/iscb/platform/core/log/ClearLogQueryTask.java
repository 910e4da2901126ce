/*
 * Runs the log-clearing query in the background and writes any exception text to the page cache
 * under "error".
 */
package kd.isc.iscb.platform.core.log;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.isc.iscb.util.dt.D;

public class ClearLogQueryTask extends ClearLogTask {

	public ClearLogQueryTask(List<Object> range, Map<String, LogEnum> params, IPageCache pageCache) {
		super(range, params, pageCache);
	}

	public ClearLogQueryTask(List<Object> range, Map<String, LogEnum> params, boolean isAllState, IPageCache pageCache) {
		super(range, params, isAllState, pageCache);
	}

	@Override
	public void run() {
		// Unlike the delete task, no lock is taken, so queries can run at the same time.
		try {
			ClearLogUtil.handleQuery(params, range, isAllState, pageCache);
		} catch (Exception e) {
			pageCache.put("error", D.s(e));
		}
	}

}
