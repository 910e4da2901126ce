/*
 * Chooses where API call logs are written: the ES-backed service when EsLogUtil says so, otherwise
 * the default service, re-checked on every call.
 */
package kd.isc.iscb.platform.core.apic;

import kd.isc.iscb.platform.core.log.es.EsLogUtil;

public class IscLogFactory {
	public static boolean shouldSaveToEs() {
	    return EsLogUtil.shouldSaveLogToEs();
	}
	
	public static ApiLogService getLogService() {
		if (shouldSaveToEs()) {
			return EsLogService.INSTANCE;
		}
		return DefaultLogService.INSTANCE;
	}
}
