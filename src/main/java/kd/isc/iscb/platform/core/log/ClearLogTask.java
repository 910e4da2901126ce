/*
 * Shared base for the background log-clearing tasks: it holds the range, the parameters, the
 * all-state flag and the page cache that subclasses pass to ClearLogUtil.
 */
package kd.isc.iscb.platform.core.log;

import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.util.misc.Hash;

abstract class ClearLogTask implements LightTask {

	protected List<Object> range;

	protected Map<String, LogEnum> params;

	protected IPageCache pageCache;

	protected boolean isAllState;

	/**
	 * Without an explicit flag, isAllState defaults to true.
	 */
	public ClearLogTask(List<Object> range, Map<String, LogEnum> params, IPageCache pageCache) {
		this(range, params, true, pageCache);
	}

	public ClearLogTask(List<Object> range, Map<String, LogEnum> params, boolean isAllState, IPageCache pageCache) {
		this.range = range;
		this.params = params;
		this.pageCache = pageCache;
		this.isAllState = isAllState;
	}

	@Override
	public String getId() {
		// The hash includes the current time, so two calls for the same range usually give
		// different ids.
		return Hash.mur32(range + "\n" + System.currentTimeMillis());
	}

}
