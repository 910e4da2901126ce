/*
 * Reports sync progress through an application cache shared per object id under the name
 * ISCB_SYNC_ plus that id, and the constructor also stores the log id there. refresh writes a
 * percentage to the key progress only while the key startprogress is present. A value of false
 * under startprogress means the run should stop, and notifyError sets that flag itself, together
 * with an error text and full progress.
 */
package kd.isc.iscb.platform.core.syndata;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.meta.SyncProgressRefresher;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class SyncDataProgressRefresher extends SyncProgressRefresher {

	private static Log logger = LogFactory.getLog(SyncDataProgressRefresher.class);
	private IAppCache cache;

	public SyncDataProgressRefresher(String id, Object logId) {
		if (StringUtil.isEmpty(id)) {
			throw new IscBizException("对象id不能为空");
		}
		this.cache = AppCache.get("ISCB_SYNC_" + id);
		this.cache.put("log_id", logId);
	}
	
	@Override
	public int refresh(int index, int total) {
		try {
			String startProgress = (String) cache.get("startprogress", String.class);
			if (startProgress == null) {
				// With no startprogress entry nobody is watching, so nothing is written and the
				// index is returned as is.
				return index;
			}
			
			// Adding one to both sides keeps the fraction defined when total is zero: index 4 of
			// total 9 gives 5*100/10 = 50, and the cap keeps it from passing 100.
			float value = Math.min(100, (index + 1) * 100F / (total + 1));
			String progress = getNumberFormatter().format(value);
			cache.put("progress", progress);
			if (isStop()) {
				// A return of -1 tells the caller to stop, and any error here only logs a warning
				// and returns the index unchanged.
				return -1;
			}
		} catch (Throwable e) {
			logger.warn(e);
		}
		return index;
	}
	
	@Override
	public void reset() {
		// 数据同步无需置空
	}
	
	@Override
	protected boolean isStop() {
		String startProgress = (String) cache.get("startprogress", String.class);
		return !StringUtils.isBlank(startProgress) && "false".equals(startProgress);
	}

	@Override
	public void notifyError() {
		cache.put("text", "同步出现异常!");
		cache.put("startprogress", "false");
		cache.put("progress", "100");
	}

}
