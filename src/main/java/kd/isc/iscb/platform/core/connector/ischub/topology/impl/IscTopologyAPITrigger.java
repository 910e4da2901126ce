/*
 * Event-triggered API call node. Its upstream is the metadata schema the event record points to,
 * and its downstream is the script API it names; each is read through a reference field of the
 * isc_call_api_by_evt record.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyAPITrigger extends AbstractIscTopology implements Const {

	public IscTopologyAPITrigger(long id) {
		super(id);
	}

	@Override
	public List<String> getDownStreamList() {
		QFilter filter = new QFilter(ID, "=", id);
		DynamicObject evt = QueryServiceHelper.queryOne(ISC_CALL_API_BY_EVT, "api", new QFilter[] { filter });
		// The script API's own enable flag is carried into the node string through formatEnable,
		// so an empty flag becomes 0.
		DynamicObject api = QueryServiceHelper.queryOne(ISC_APIC_SCRIPT, ID+",enable", new QFilter[] { new QFilter(ID, "=", evt.getLong("api")) });
		return Collections.singletonList(TopologyUtil.combination(ISC_APIC_SCRIPT, api.getLong(ID),TopologyUtil.formatEnable(api)));
	}

	@Override
	public List<String> getUpStreamList() {
		QFilter filter = new QFilter(ID, "=", id);
		DynamicObject evt = QueryServiceHelper.queryOne(ISC_CALL_API_BY_EVT, "metaschema", new QFilter[] { filter });
		DynamicObject meta = QueryServiceHelper.queryOne(ISC_METADATA_SCHEMA, ID, new QFilter[] { new QFilter(ID, "=", evt.getLong("metaschema")) });
		// Metadata schema nodes always carry enable 1. Both methods return an immutable
		// single-element list.
		return Collections.singletonList(TopologyUtil.combination(ISC_METADATA_SCHEMA, meta.getLong(ID), 1));
	}
}
