/*
 * Publishes data comparison progress into a PageCache keyed by page id, for a page that polls keys
 * such as progress, srcTotal, noSame, noUpdate, noExist, totalCount, sucCount and errCount. The
 * five-argument refresh writes the given counts as they are, while the two-argument refresh and
 * setCount add to totals already stored. reset, notifyError and notifyCancel write startprogress
 * as "false", after which either refresh returns -1 so the caller can stop.
 */
package kd.isc.iscb.platform.core.datacomp.util;

import java.text.NumberFormat;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.util.Assert;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.meta.SyncProgressRefresher;
import kd.isc.iscb.util.dt.D;

public class DataCompProgressRefresher implements IProgressRefresher {

	private static Log logger = LogFactory.getLog(SyncProgressRefresher.class);
	
	protected PageCache pageCache;
	
	
	/**
	 * Adds the given counts to those already held in the cache.
	 */
	@Override
	public void setCount(int sucCount, int errCount) {
		errCount = D.i(pageCache.get("errCount")) + errCount;
		sucCount = D.i(pageCache.get("sucCount")) + sucCount;
		
		pageCache.put("errCount", String.valueOf(errCount));
		pageCache.put("sucCount", String.valueOf(sucCount));
	}
	
	public DataCompProgressRefresher(String pageId) {
		Assert.notNull(pageId,"pageId不允许为空!");
		pageCache = new PageCache(pageId);
	}
	
	/**
	 * Leaves pageCache unassigned, so a subclass must set it before use.
	 */
	protected DataCompProgressRefresher() {}
	
	
	
	@Override
	public int refresh(int count, int total, int noExist, int noUpdate,
			int noSame) {
		
		try {

			// Nothing is written until the page has set startprogress.
			if (pageCache.get("startprogress") == null)
				return count;

			
			// Uses the same capped formula as the two-argument form, but count is not accumulated:
			// count 49 of total 99 gives 50*100/100, shown as "50.00".
			float value = Math.min(100f, (count + 1) * 100f / (total + 1));
			String progress = getNumberFormatter().format(value);
			pageCache.put("progress", progress);
			// These counts replace the cached values rather than adding to them.
			pageCache.put("noSame", String.valueOf(noSame));
			pageCache.put("noUpdate", String.valueOf(noUpdate));
			pageCache.put("noExist", String.valueOf(noExist));
			pageCache.put("srcTotal", String.valueOf(total));

			if(!this.isStop()) {
				return count;
			}else {
				return -1;
			}
		}catch(Throwable e) {
			logger.warn(e);
		}
		
		return count;
	}
	@Override
	public int refresh(int count, int total) {
		try {
			
			if (pageCache.get("startprogress") == null)
				return count;
			
			// Accumulates count through var_fresh before computing the percentage, so callers pass
			// only what was handled since the last call.
			count = D.i(pageCache.get("var_fresh")) + count;
			
			float value = Math.min(100f, (count + 1) * 100f / (total + 1));
			String progress = getNumberFormatter().format(value);
			pageCache.put("progress", progress);
			pageCache.put("totalCount", String.valueOf(total));
			pageCache.put("var_fresh", String.valueOf(count));

			if (!this.isStop()) {
				return count;
			} else {
				return -1;
			}
		} catch (Throwable e) {
			logger.warn(e);
		}
		return count;
	}
	
	public void reset(){
		pageCache.put("text", "对比完成");
		pageCache.put("startprogress", "false");
		pageCache.put("progress", "100");
	}
	

	/**
	 * Unlike notifyError, the state key is left untouched, and no cancel flag is written.
	 */
	@Override
	public void notifyCancel() {
		pageCache.put("text", "任务已撤销");
		pageCache.put("startprogress", "false");
	}

	@Override
	public void notifyError() {
		pageCache.put("text", "对比出现异常");
		pageCache.put("startprogress", "false");
		pageCache.put("state", "F");
	}

	private boolean isStop() {
		String startProgress = pageCache.get("startprogress");
		return (!StringUtils.isBlank(startProgress) && "false".equals(startProgress));
	}

	private static NumberFormat getNumberFormatter() {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMaximumFractionDigits(2);
		numberFormat.setMinimumFractionDigits(2);
		return numberFormat;
	}
}
