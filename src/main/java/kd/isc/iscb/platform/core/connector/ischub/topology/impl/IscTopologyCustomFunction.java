/*
 * Node for isc_custom_function records. Its upstream holds the service flows and then the script
 * APIs that list it as a resource of category isc_custom_function; downstream is empty.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

/**
 * 自定义函数
 *
 */
public class IscTopologyCustomFunction extends AbstractIscTopology implements Const {

	public IscTopologyCustomFunction(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<String>();
		TopologyUtil.addFlowIDList(upList, ISC_CUSTOM_FUNCTION, id);
		TopologyUtil.addScriptApiIDList(upList, ISC_CUSTOM_FUNCTION, id);
		return upList;
	}
}
