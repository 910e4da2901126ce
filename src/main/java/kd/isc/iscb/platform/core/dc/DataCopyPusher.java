/*
 * A DataCopyThread for one execution id, marked as a LightTask, with no behavior added.
 */
package kd.isc.iscb.platform.core.dc;

import kd.isc.iscb.platform.core.task.LightTask;

public class DataCopyPusher extends DataCopyThread implements LightTask {

	DataCopyPusher(long executionId, boolean first) {
		super(executionId, first);
	}

}
