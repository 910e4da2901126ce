/*
 * Gives an API-by-metadata-schema record a single downstream neighbour: the metadata schema it
 * references, always with state 1.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyMetaApi extends AbstractIscTopology implements Const {

    public IscTopologyMetaApi(long id) {
        super(id);
    }

    @Override
    public List<String> getDownStreamList() {
        QFilter qFilter = new QFilter("id", "=", id);
        // Reads only the metadata reference of this API record; its long value is the schema id
        // passed on below.
        DynamicObject api = QueryServiceHelper.queryOne("isc_apic_by_meta_schema", "metadata", new QFilter[]{qFilter});
        return Collections.singletonList(TopologyUtil.combination("isc_metadata_schema", api.getLong("metadata"), 1));
    }
}
