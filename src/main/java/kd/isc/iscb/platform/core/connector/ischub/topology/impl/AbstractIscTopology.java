/*
 * Base node holding the id. Both directions default to an immutable empty list, so subclasses
 * override only the directions that have neighbours.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.Collections;
import java.util.List;

import kd.isc.iscb.platform.core.connector.ischub.topology.ISCEventTopology;

public class AbstractIscTopology implements ISCEventTopology {

	protected final long id;

	public AbstractIscTopology(long id) {
		this.id = id;
	}

	@Override
	public List<String> getUpStreamList() {
		return Collections.emptyList();
	}

	@Override
	public List<String> getDownStreamList() {
		return Collections.emptyList();
	}

}
