/*
 * Gives a service flow API record a single downstream neighbour: the service flow it references,
 * with that flow's own enable state.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyServiceFlowApi extends AbstractIscTopology implements Const {

    public IscTopologyServiceFlowApi(long id) {
        super(id);
    }

    /**
     * flow api的下游是流程
     */
    @Override
    public List<String> getDownStreamList() {
        QFilter qFilter = new QFilter("id", "=", id);
        // Reads only the service_flow reference of this API record.
        DynamicObject api = QueryServiceHelper.queryOne("isc_apic_by_sf", "service_flow", new QFilter[]{qFilter});
        // Loads the referenced flow by that id to get both its id and its enable field for the
        // entry.
        DynamicObject flow = QueryServiceHelper.queryOne("isc_service_flow", "id,enable", new QFilter[]{new QFilter("id", "=", api.getLong("service_flow"))});
        return Collections.singletonList(TopologyUtil.combination("isc_service_flow", flow.getLong("id"), TopologyUtil.formatEnable(flow)));
    }
}
