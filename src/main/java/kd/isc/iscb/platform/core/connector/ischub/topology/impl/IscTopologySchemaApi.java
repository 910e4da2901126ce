/*
 * Gives an API-by-data-copy-schema record a single downstream neighbour: the data copy it points
 * to, with state 1.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologySchemaApi extends AbstractIscTopology implements Const {

    public IscTopologySchemaApi(long id) {
        super(id);
    }

    /**
     * api的下游是同步资源
     */
    @Override
    public List<String> getDownStreamList() {
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject api = QueryServiceHelper.queryOne("isc_apic_by_dc_schema", "schema", new QFilter[]{qFilter});
        // Loads the data copy by the id stored in the API's schema field and uses that record's id
        // in the entry.
        DynamicObject schema = QueryServiceHelper.queryOne("isc_data_copy", "id", new QFilter[]{new QFilter("id", "=", api.getLong("schema"))});
        return Collections.singletonList(TopologyUtil.combination("isc_data_copy", schema.getLong("id"), 1));
    }
}
