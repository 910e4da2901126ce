/*
 * Registers the SOLUTION_DEPLOY job type for the isc_dts_solution_deploy entity and restores a
 * deploy job from its stored parameter.
 */
package kd.isc.iscb.platform.core.solution;

import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.util.dt.D;

public class SolutionResourceDeployJobFactory implements JobFactory {

    @Override
    public String getType() {
        return "SOLUTION_DEPLOY";
    }
    
    @Override
    public String getOwnerEntity() {
        return "isc_dts_solution_deploy";
    }
    
    @Override
    public Job restore(String title, String param) {
        // D.l turns the parameter string into the long id; the constructor takes the id first and
        // the title second.
        return new SolutionResourceDeployJob(D.l(param), title);
    }

}
