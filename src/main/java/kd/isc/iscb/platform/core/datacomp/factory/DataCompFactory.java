/*
 * Job factory of type DATA_COMP that recreates a DataCompThread from its saved title and its
 * execution id text; a non-numeric param makes Long.parseLong throw.
 */
package kd.isc.iscb.platform.core.datacomp.factory;

import kd.isc.iscb.platform.core.datacomp.DataCompThread;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;

public class DataCompFactory implements JobFactory {

    public String getType() {
        return "DATA_COMP";
    }

    public Job restore(String title, String param) {
        return new DataCompThread(Long.parseLong(param), title);
    }

}
