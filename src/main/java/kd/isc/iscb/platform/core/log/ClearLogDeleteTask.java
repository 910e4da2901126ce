/*
 * Runs a log deletion for the current account, guarded by a per-account distributed lock so that
 * only one deletion per account runs at once. The outcome is reported through the page cache.
 */
package kd.isc.iscb.platform.core.log;

import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.form.IPageCache;
import kd.isc.iscb.util.dt.D;

public class ClearLogDeleteTask extends ClearLogTask {

	public ClearLogDeleteTask(List<Object> range, Map<String, LogEnum> params, IPageCache pageCache) {
		super(range, params, pageCache);
	}

	public ClearLogDeleteTask(List<Object> range, Map<String, LogEnum> params, boolean isAllState, IPageCache pageCache) {
		super(range, params, isAllState, pageCache);
	}

	@Override
	public void run() {
		RequestContext current = RequestContext.get();
		String accountId = current.getAccountId();
		// The lock path includes the account id, so deletions in different accounts do not block
		// each other. try-with-resources releases the lock.
		try (DLock lock = DLock.create("/isc/iscb/clearlog/task/"+accountId).fastMode()) {
			if (lock.tryLock()) {
				ClearLogUtil.handleDelete(params, range, isAllState, pageCache);
			} else {
				// tryLock does not wait. If another deletion holds the lock, only this message is
				// written.
				pageCache.put("lockedShow", "日志清理正在进行，请勿重复执行");
			}
		} catch (Exception e) {
			// Any failure is stored as text under "error" for the page to show.
			pageCache.put("error", D.s(e));
		}
	}

}
