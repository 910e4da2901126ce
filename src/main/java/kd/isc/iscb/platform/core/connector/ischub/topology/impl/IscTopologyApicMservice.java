/*
 * Node for isc_apic_mservice records. Its upstream list holds the service flows and then the
 * script APIs that reference it as a resource of category isc_apic_mservice; downstream stays
 * empty.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyApicMservice extends AbstractIscTopology implements Const {

	public IscTopologyApicMservice(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<String>();
		TopologyUtil.addFlowIDList(upList, ISC_APIC_MSERVICE, id);
		TopologyUtil.addScriptApiIDList(upList, ISC_APIC_MSERVICE, id);
		return upList;
	}
}
