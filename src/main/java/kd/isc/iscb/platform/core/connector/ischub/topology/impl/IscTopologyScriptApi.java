/*
 * Computes the topology neighbours of one script API record. Upstream lists come from
 * TopologyUtil.addFlowIDList plus event API calls bound to this script; downstream lists come from
 * the script's resources entry, where data sources take their state from TopologyUtil.getLinkState
 * and other listed resource types from their own enable field.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyScriptApi extends AbstractIscTopology implements Const {
    /**
     * Resource categories that are looked up for an enable state; isc_data_source is also listed,
     * but it is handled by its own branch before this set is checked.
     */
    private Set<String> RESOURCESS = new HashSet<String>(Arrays.asList(new String[]{
            "isc_data_source","isc_custom_function","isc_apic_for_external_api","isc_apic_mservice","isc_service_flow","isc_data_copy"
    }));

    public IscTopologyScriptApi(long id) {
        super(id);
    }

    @Override
    public List<String> getUpStreamList() {
        List<String> upList = new ArrayList<>();
        // Flow ids come first, then event API calls.
        TopologyUtil.addFlowIDList(upList, "isc_apic_script", id);
        addEvtApi(upList);
        return upList;
    }

    private void addEvtApi(List<String> upList) {
        // Finds event API call records whose api reference is this script.
        QFilter qFilter = new QFilter("api.id", "=", id);
        DynamicObjectCollection evts = QueryServiceHelper.query("isc_call_api_by_evt", "id,enable", new QFilter[]{qFilter});
        for (DynamicObject evt : evts) {
            upList.add(TopologyUtil.combination("isc_call_api_by_evt", evt.getLong("id"), TopologyUtil.formatEnable(evt)));
        }
    }


    @Override
    public List<String> getDownStreamList() {
        List<String> downList = new ArrayList<>();
        // Loads the full record so the resources collection is available.
        DynamicObject scriptApi = BusinessDataServiceHelper.loadSingle(id, "isc_apic_script");
        DynamicObjectCollection resources = scriptApi.getDynamicObjectCollection("resources");
        for (DynamicObject resource : resources) {
            String resourceType = resource.getString("res_category");
            //处理数据库资源单独算
            if ("isc_data_source".equals(resourceType)) {
                long resourceId = resource.getDynamicObject("res_ref").getLong("id");
                downList.add(TopologyUtil.combination("isc_data_source", resourceId, TopologyUtil.getLinkState(resourceId)));
            }
            //资源类型只处理RESOURCESS中的类型
            else if (RESOURCESS.contains(resourceType)) {
                long resourceId = resource.getDynamicObject("res_ref").getLong("id");
                //查询状态
                DynamicObject objEnable = QueryServiceHelper.queryOne(resourceType, "enable", new QFilter[]{new QFilter("id", "=", resourceId)});
                downList.add(TopologyUtil.combination(resourceType, resourceId, TopologyUtil.formatEnable(objEnable)));
            }
        }
        return downList;
    }
}
