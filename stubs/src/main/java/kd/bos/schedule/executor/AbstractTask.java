// Stand-in for the host platform's API (kd.bos): a schedule task; the host's ScheduleManager calls execute with the job's parameters.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
	public abstract void execute(RequestContext ctx, Map<String, Object> params) throws KDException;
}
