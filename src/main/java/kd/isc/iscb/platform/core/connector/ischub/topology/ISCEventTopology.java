/*
 * Contract for a node that lists its upstream and downstream node strings.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology;

import java.util.List;

public interface ISCEventTopology {
	public List<String> getUpStreamList();

	public List<String> getDownStreamList();
}
