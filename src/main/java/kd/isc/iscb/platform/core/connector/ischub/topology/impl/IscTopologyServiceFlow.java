/*
 * Computes the topology neighbours of one service flow record. Upstream gathers flow ids and
 * script API ids from TopologyUtil, then flow APIs bound to this flow, and, for a released
 * EVENT-started flow, the metadata schemas named by its event starter nodes. Downstream starts
 * from the list TopologyUtil.getEvcMeta returns and appends the flow's declared resources, where
 * data sources use the database link state and other listed types use their own enable field.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.dt.D;

public class IscTopologyServiceFlow extends AbstractIscTopology implements Const {
    /**
     * Resource categories looked up for an enable state; isc_data_source is also here, but it is
     * always caught by the branch before this set is checked.
     */
    private Set<String> RESOURCESS = new HashSet<String>(Arrays.asList(new String[]{
            "isc_data_source","isc_data_copy_trigger","isc_custom_function","isc_apic_for_external_api","isc_apic_script",
            "isc_apic_mservice","isc_service_flow","isc_data_copy","isc_metadata_schema","isc_value_conver_rule"
    }));

    public IscTopologyServiceFlow(long id) {
        super(id);
    }

    @Override
    public List<String> getUpStreamList() {
        List<String> upList = new ArrayList<>();
        TopologyUtil.addFlowIDList(upList, "isc_service_flow", id);
        // The order of appends sets the list order: flow ids, script API ids, flow APIs, then
        // event schemas.
        TopologyUtil.addScriptApiIDList(upList, "isc_service_flow", id);
        queryFlowApi(upList);
        DynamicObject flow = QueryServiceHelper.queryOne("isc_service_flow","init_mode,is_released", new QFilter[]{new QFilter("id", "=", this.id)});
        // Schemas are read from the released diagram only when the flow is released and its
        // init_mode is EVENT.
        if (flow.getBoolean("is_released") && "EVENT".equals(flow.getString("init_mode"))) queryMeta(upList);
        return upList;
    }

    private void queryFlowApi(List<String> upList) {
        QFilter qFilter = new QFilter("service_flow_id", "=", id);
        DynamicObjectCollection apis = QueryServiceHelper.query("isc_apic_by_sf", "id,enable", new QFilter[]{qFilter});
        for (DynamicObject api : apis) {
            upList.add(TopologyUtil.combination("isc_apic_by_sf", api.getLong("id"), TopologyUtil.formatEnable(api)));
        }
    }

    private void queryMeta(List<String> upList) {
        // Reads the released version of this flow, so edits that have not been released do not
        // show up in the upstream list.
        long releasedId = ServiceFlowParser.findReleasedFlowId(id);
        Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(releasedId);
        Map<String, Object> nodes = (Map<String, Object>) diagram.get("nodes");
        for (Map.Entry<String, Object> node : nodes.entrySet()) {
            Map<String, Object> detail = (Map<String, Object>) node.getValue();
            if ("EventStarter".equalsIgnoreCase(D.s(detail.get("type")))) {
                long metaId = D.l(detail.get("data_schema"));
                // Each EventStarter node adds its data_schema id with state 1, so two starters
                // naming the same schema give two entries.
                upList.add(TopologyUtil.combination("isc_metadata_schema", metaId, 1));
            }
        }
    }

    @Override
    public List<String> getDownStreamList() {
        // getEvcMeta supplies the list that resource entries are appended to.
        List<String> downList = TopologyUtil.getEvcMeta("isc_service_flow", id);
        getResourceList(downList);
        return downList;
    }

    private void getResourceList(List<String> downList) {
        // Loads the full flow record so the resources collection is available.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(id, "isc_service_flow");
        DynamicObjectCollection resources = flow.getDynamicObjectCollection("resources");
        for (DynamicObject resource : resources) {
            String resourceType = resource.getString("res_category");
            //处理数据库资源单独算
            if ("isc_data_source".equals(resourceType)) {
                long resourceId = resource.getDynamicObject("res_ref").getLong("id");
                downList.add(TopologyUtil.combination("isc_data_source", resourceId, TopologyUtil.getLinkState(resourceId)));
            }
            //资源类型只处理RESOURCESS中的类型
            else if (RESOURCESS.contains(resourceType)) {
                // The category string doubles as the entity name used in the enable query below.
                long resourceId = resource.getDynamicObject("res_ref").getLong("id");
                //查询状态
                DynamicObject objEnable = QueryServiceHelper.queryOne(resourceType, "enable", new QFilter[]{new QFilter("id", "=", resourceId)});
                downList.add(TopologyUtil.combination(resourceType, resourceId, TopologyUtil.formatEnable(objEnable)));
            }
        }
    }

}
