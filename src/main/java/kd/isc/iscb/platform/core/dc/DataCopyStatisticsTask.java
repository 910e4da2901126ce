/*
 * A scheduled task whose execute ignores its context and parameters and returns at once without
 * doing anything.
 */
package kd.isc.iscb.platform.core.dc;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;

public class DataCopyStatisticsTask  extends AbstractTask {

    @Override
    public void execute(RequestContext ctx, Map<String, Object> map) throws KDException {
    }

}
