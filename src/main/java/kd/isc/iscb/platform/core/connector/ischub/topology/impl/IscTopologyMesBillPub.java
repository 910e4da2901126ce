/*
 * Node for isc_mq_bill_data_pub records. Its only upstream node is the metadata schema named by
 * the record's meta_data field, always with enable 1; downstream stays empty from the base class.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyMesBillPub extends AbstractIscTopology implements Const {

	public IscTopologyMesBillPub(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		QFilter filter = new QFilter(ID, "=", id);
		DynamicObject pub = QueryServiceHelper.queryOne("isc_mq_bill_data_pub", "meta_data",
				new QFilter[] { filter });
		// Returns an immutable single-element list, so callers cannot append to it.
		return Collections.singletonList(TopologyUtil.combination(ISC_METADATA_SCHEMA, pub.getLong("meta_data"), 1));
	}

}
