/*
 * Gives the single downstream neighbour of an API binding, which is the data-copy trigger the
 * binding references.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyTriggerApi extends AbstractIscTopology implements Const {
    public IscTopologyTriggerApi(long id) {
        super(id);
    }

    @Override
    public List<String> getDownStreamList() {
        QFilter qFilter = new QFilter("id","=",id);
        DynamicObject api = QueryServiceHelper.queryOne("isc_apic_by_dc_trigger","trigger",new QFilter[]{qFilter});
        DynamicObject trigger = QueryServiceHelper.queryOne("isc_data_copy_trigger","id,enable",new QFilter[]{new QFilter("id","=",api.getLong("trigger"))});
        return Collections.singletonList(TopologyUtil.combination("isc_data_copy_trigger",trigger.getLong("id"),TopologyUtil.formatEnable(trigger)));
    }



}
