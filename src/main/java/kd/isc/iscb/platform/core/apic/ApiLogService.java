/*
 * Contract for storing an API call log record and later recording the call's outcome on it.
 */
package kd.isc.iscb.platform.core.apic;

import kd.bos.dataentity.entity.DynamicObject;

public interface ApiLogService {
	void saveLog(DynamicObject log);

	void updateLog(DynamicObject log, Object result, DynamicObject apiObj);
}
