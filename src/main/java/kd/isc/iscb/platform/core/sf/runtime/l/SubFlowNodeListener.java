/*
 * Records the released subflow id given at construction into the activity state under the key
 * subflow_id each time the listener runs.
 */
package kd.isc.iscb.platform.core.sf.runtime.l;

import kd.isc.iscb.platform.core.sf.runtime.ActivitySync;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class SubFlowNodeListener implements Listener {
	private String subReleasedId;
	
	public SubFlowNodeListener(String subReleasedId) {
		this.subReleasedId = subReleasedId;
	}
	
	@Override
	public void execute(Execution e) {
		ActivitySync.setState(e, "subflow_id", this.subReleasedId);
	}
	
}
