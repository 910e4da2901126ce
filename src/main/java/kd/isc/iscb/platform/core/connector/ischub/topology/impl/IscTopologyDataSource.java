/*
 * Data source node. Its upstream holds the service flows and then the script APIs that reference
 * it as a resource. Its downstream is the metadata schema whose full name is isc_data_source/
 * followed by the data source's number.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyDataSource extends AbstractIscTopology implements Const {

	public IscTopologyDataSource(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<String>();
		TopologyUtil.addFlowIDList(upList, ISC_DATA_SOURCE, id);
		TopologyUtil.addScriptApiIDList(upList, ISC_DATA_SOURCE, id);
		return upList;
	}
	
	@Override
	public List<String> getDownStreamList() {
		return TopologyUtil.getEvcMeta(ISC_DATA_SOURCE, id);
	}

}
