/*
 * Recreates a log-redo job from its stored parameter: getParam joins the log ids with commas and
 * restore splits them and parses each as a long, so [101, 102] becomes "101,102" and back.
 */
package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.misc.StringUtil;

class ExecutionLogRedoJobFactory implements JobFactory {

	@Override
	public String getType() {
		return "DC_LOG_REDO";
	}

	@Override
	public Job restore(String title, String param) {
		List<Object> logIds = new ArrayList<>(16);
		for (String id : param.split(",")) {
			logIds.add(Long.parseLong(id));
		}
		return new ExecutionLogRedoJob(logIds);
	}

	static String getParam(List<Object> logIds) {
		return StringUtil.join(logIds, ",");
	}

}
