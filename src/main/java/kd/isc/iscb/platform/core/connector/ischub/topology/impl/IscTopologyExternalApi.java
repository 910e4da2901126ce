/*
 * Node for isc_apic_for_external_api records. Its upstream holds the service flows and then the
 * script APIs that list it as a resource of category isc_apic_for_external_api; downstream is
 * empty.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

/**
 * 外部接口
 *
 */
public class IscTopologyExternalApi extends AbstractIscTopology implements Const {

	public IscTopologyExternalApi(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<String>();
		TopologyUtil.addFlowIDList(upList, ISC_APIC_FOR_EXTERNAL_API, id);
		TopologyUtil.addScriptApiIDList(upList, ISC_APIC_FOR_EXTERNAL_API, id);
		return upList;
	}

}
