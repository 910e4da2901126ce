/*
 * Works out the topology neighbours of one metadata schema record, identified by the id held in
 * the base class, as lists of string entries built by TopologyUtil.combination from an entity
 * name, a record id and a state value. Upstream, an event-resource schema resolves to the single
 * record named in its full_name; any other schema collects API-by-schema records, value conversion
 * rules, data copies and the flow ids added by TopologyUtil.addFlowIDList. Downstream collects
 * event API calls, event data copy triggers, released event service flows and MQ bill publications
 * that point at this schema. Each raw SQL helper opens its own ISCB connection and closes it in
 * finally, so the helpers share no state beyond id.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class IscTopologyMeta extends AbstractIscTopology implements Const {

    public IscTopologyMeta(long id) {
        super(id);
    }

    @Override
    public List<String> getUpStreamList() {
        //查询类型
        QFilter filter = new QFilter("id", "=", id);
        // Looks the schema up by primary key; only type and full_name are read below.
        DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "type,full_name,group", new QFilter[]{filter});
        //如果是事件资源类型 特殊处理
        if ("EVT_RSC".equals(meta.getString("type"))) {
            // Event resources return early, so none of the API, rule, data copy or flow lookups
            // below run for them.
            return getEvtUpList(meta);
        }
        //查询上游Api,=》添加到上游列表
        List<String> upList = new ArrayList<>();
        // The helpers append in this order, so the list holds APIs first, then conversion rules,
        // then data copies, then flow ids.
        queryMetaApis(upList);
        queryConverRule(upList);
        queryDataCopy(upList);
        TopologyUtil.addFlowIDList(upList, "isc_metadata_schema", id);
        return upList;
    }

    //查询值转换规则
    private void queryConverRule(List<String> upList) {
        // A rule counts whether this schema is its source or its target; a rule that uses it on
        // both sides is still one row and is added once.
        String sql = "SELECT fid FROM t_isc_value_conver_rule WHERE fsource_data_schema = ? or ftarget_data_schema = ?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Arrays.asList(id, id), Arrays.asList(Types.BIGINT, Types.BIGINT));
            for (DataRow data = reader.read(); data != null; data = reader.read()) {
                long fid = D.l(data.get("fid"));
                // Conversion rules have no enable lookup here, so their state is always 1.
                upList.add(TopologyUtil.combination("isc_value_conver_rule", fid, 1));
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    //查询数据同步
    private void queryDataCopy(List<String> upList) {
        String sql = "SELECT fid FROM t_iscb_data_copy WHERE fsource_schema = ? or ftarget_schema = ?";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Arrays.asList(id, id), Arrays.asList(Types.BIGINT, Types.BIGINT));
            for (DataRow data = reader.read(); data != null; data = reader.read()) {
                long fid = D.l(data.get("fid"));
                upList.add(TopologyUtil.combination("isc_data_copy", fid, 1));
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * 处理特殊的资源类型（"EVT_RSC"）的上游
     */
    private List<String> getEvtUpList(DynamicObject meta) {
        String full_name = meta.getString("full_name");
        // For example, a full_name of "isc_service_flow/SF001" gives keys ["isc_service_flow",
        // "SF001"]: an entity name followed by a record number.
        String[] keys = full_name.split("/");
        return getUpList(keys);
    }

    private void queryMetaApis(List<String> upList) {
        QFilter qFilter = new QFilter("metadata.id", "=", id);
        DynamicObjectCollection metaApis = QueryServiceHelper.query("isc_apic_by_meta_schema", "id,enable", new QFilter[]{qFilter});
        for (DynamicObject metaApi : metaApis) {
            upList.add(TopologyUtil.combination("isc_apic_by_meta_schema", metaApi.getLong("id"), TopologyUtil.formatEnable(metaApi)));
        }
    }

    private List<String> getUpList(String[] keys) {
        //查询对象
        QFilter qFilter = new QFilter("number", "=", keys[1]);
        // This first query only checks that a record with that number exists in the entity named
        // by keys[0].
        DynamicObject obj = QueryServiceHelper.queryOne(keys[0], "id", new QFilter[]{qFilter});
        if (obj != null) {
            if ("isc_data_copy_trigger".equals(keys[0])) {
                // Queries again with the same filter to fetch enable, which the existence check
                // did not select.
                obj = QueryServiceHelper.queryOne("isc_data_copy_trigger", "id,enable", new QFilter[]{qFilter});
                return Collections.singletonList(TopologyUtil.combination("isc_data_copy_trigger", obj.getLong("id"),
                                TopologyUtil.formatEnable(obj)));
            } else if ("isc_service_flow".equals(keys[0])) {
                obj = QueryServiceHelper.queryOne("isc_service_flow", "id,enable", new QFilter[]{qFilter});
                return Collections.singletonList(TopologyUtil.combination("isc_service_flow", obj.getLong("id"),
                                TopologyUtil.formatEnable(obj)));
            } else if ("isc_data_source".equals(keys[0])) {
                // A data source has no enable field read here; its state comes from the database
                // link it references.
                DynamicObject source = QueryServiceHelper.queryOne("isc_data_source", "dblink", new QFilter[]{qFilter});
                QFilter filter = new QFilter("id", "=", source.getLong("dblink"));
                DynamicObject dataBaseLink = QueryServiceHelper.queryOne("isc_database_link", "id,state", new QFilter[]{filter});
                // A link whose state is "F" maps to 0; any other state maps to 1.
                return Collections.singletonList(TopologyUtil.combination("isc_data_source", obj.getLong("id"), "F".equals(dataBaseLink.getString("state")) ? 0 : 1));
            }
        }
        // Reached when no record matches the number or keys[0] is not one of the three handled
        // entities.
        return Collections.emptyList();
    }

    @Override
    public List<String> getDownStreamList() {
        // Entries are appended in call order: event API calls, sync triggers, event flows, then
        // publications.
        List<String> downList = new ArrayList<>();
        //下游API--使用这个资源
        queryApiTrigger(downList);
        //下游同步触发器
        queryTrigger(downList);
        //下游事件流程
        queryFlow(downList);
        //下游发布
        queryMesBillPub(downList);
        return downList;
    }

    //下游发布
    private void queryMesBillPub(List<String> downList) {
        QFilter qFilter = new QFilter("meta_data.id", "=", id);
        DynamicObjectCollection collection = QueryServiceHelper.query("isc_mq_bill_data_pub", "id,enable", new QFilter[]{qFilter});
        for (DynamicObject pub : collection) {
            downList.add(TopologyUtil.combination("isc_mq_bill_data_pub", pub.getLong("id"), TopologyUtil.formatEnable(pub)));
        }
    }

    //下游事件流程
    private void queryFlow(List<String> downList) {
        // Only released flows started by EVENT are candidates; whether each one actually uses this
        // schema is decided from its diagram in flowAddDownList.
        QFilter qFilter = new QFilter("init_mode", "=", "EVENT");
        //查询已经发布的事件流程
        qFilter.and("is_released", "=", '1');
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("isc_service_flow", "id,enable", new QFilter[]{qFilter});
        for (DynamicObject dynamicObject : dynamicObjects) {
            flowAddDownList(downList, dynamicObject);
        }
    }

    /**
     * 服务流程下游添加
     */
    private void flowAddDownList(List<String> downList, DynamicObject dynamicObject) {
        long flowId = dynamicObject.getLong("id");
        // A result of 0 means no released version was found, and the flow is skipped.
        long releasedId = ServiceFlowParser.findReleasedFlowId(flowId);
        if (releasedId == 0) return;
        Map<String, Object> diagram = ServiceFlowReleaser.getDiagramJson(releasedId);
        Map<String, Object> nodes = (Map<String, Object>) diagram.get("nodes");
        for (Map.Entry<String, Object> node : nodes.entrySet()) {
            Map<String, Object> detail = (Map<String, Object>) node.getValue();
            // The type is compared case-insensitively after D.s converts it to a string.
            if ("EventStarter".equalsIgnoreCase(D.s(detail.get("type")))) {
                long metaId = D.l(detail.get("data_schema"));
                if (metaId == id) {
                    // The flow is added once for every EventStarter node whose data_schema equals
                    // this id, so two such nodes give two entries.
                    downList.add(TopologyUtil.combination("isc_service_flow", flowId, TopologyUtil.formatEnable(dynamicObject)));
                }
            }
        }
    }

    private void queryTrigger(List<String> downList) {
        // Selects triggers of type event whose data copy reads from this schema; the id is
        // concatenated into the SQL text, which is why empty parameter and type lists are passed
        // below.
        String sql = "SELECT a.fid,a.fenable FROM T_ISC_DATA_COPY_TRIGGER a LEFT JOIN T_ISCB_DATA_COPY b on a.fdata_copy = b.fid WHERE a.ftrigger_type = 'event'" +
                "and b.fsource_schema = " + id;
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
            for (DataRow data = reader.read(); data != null; data = reader.read()) {
                // The state is the fenable column value as read, not passed through formatEnable.
                downList.add(TopologyUtil.combination("isc_data_copy_trigger", D.l(data.get("fid")), data.get("fenable")));
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private void queryApiTrigger(List<String> downList) {
        // Matches event API calls whose metaschema field equals this schema id; their raw enable
        // value is used as the state.
        QFilter qFilter = new QFilter("metaschema", "=", id);
        DynamicObjectCollection apiTriggers = QueryServiceHelper.query("isc_call_api_by_evt", "id,enable", new QFilter[]{qFilter});
        for (DynamicObject apiTrigger : apiTriggers) {
            downList.add(TopologyUtil.combination("isc_call_api_by_evt", apiTrigger.getLong("id"), apiTrigger.get("enable")));
        }
    }

}
