/*
 * Builds the upstream and downstream neighbour lists for one data-copy trigger, identified by the
 * id held by the base class, in a topology graph. Each neighbour is appended as a string made by
 * TopologyUtil.combination from an entity type, a record id and an enable flag. Upstream gathers
 * the source schema of an event-type trigger, flow ids from TopologyUtil, API bindings that point
 * at this trigger, and triggers that chain into it. Downstream gathers event metadata from
 * TopologyUtil, the data-copy scheme, and the triggers this one chains to. Each SQL helper opens
 * its own ISCB connection and closes it in a finally block.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

public class IscTopologyTrigger extends AbstractIscTopology implements Const {

    public IscTopologyTrigger(long id) {
        super(id);
    }

    @Override
    public List<String> getUpStreamList() {
        List<String> upList = new ArrayList<>();
        queryUpMeta(upList);
        TopologyUtil.addFlowIDList(upList, "isc_data_copy_trigger", id);
        queryUpApi(upList);
        queryUpTrigger(upList);
        return upList;
    }

    /**
     * Finds triggers that name this trigger as their next task in T_ISCB_NEXT_TASKS. The left join
     * supplies each predecessor's enable flag, which is passed on unchanged and is null when no
     * trigger row matches.
     */
    private void queryUpTrigger(List<String> upList) {
        String sql = "select a.fid,b.fenable from T_ISCB_NEXT_TASKS a LEFT JOIN T_ISC_DATA_COPY_TRIGGER b on a.fid = b.fid where a.fnext_task = " + id;
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
            for (DataRow data = reader.read(); data != null; data = reader.read()) {
                upList.add(TopologyUtil.combination("isc_data_copy_trigger", D.l(data.get("fid")), data.get("fenable")));
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * API bindings whose trigger reference equals this id count as upstream. Their enable value
     * goes through formatEnable, while the SQL helpers pass the column value unchanged.
     */
    private void queryUpApi(List<String> upList) {
        QFilter qFilter = new QFilter("trigger.id", "=", id);
        DynamicObjectCollection collection = QueryServiceHelper.query("isc_apic_by_dc_trigger", "id,enable", new QFilter[]{qFilter});
        for (DynamicObject api : collection) {
            upList.add(TopologyUtil.combination("isc_apic_by_dc_trigger", api.getLong("id"), TopologyUtil.formatEnable(api)));
        }
    }

    /**
     * Only a trigger whose ftrigger_type is 'event' contributes its data-copy scheme's source
     * schema. For any other type the query returns no rows and nothing is added. Schema entries
     * always get enable 1.
     */
    private void queryUpMeta(List<String> upList) {
        String sql = "SELECT b.fsource_schema FROM T_ISC_DATA_COPY_TRIGGER a LEFT JOIN T_ISCB_DATA_COPY b on a.fdata_copy = b.fid WHERE a.fid= " + id
                + " and a.ftrigger_type = 'event'";
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
            for (DataRow data = reader.read(); data != null; data = reader.read()) {
                upList.add(TopologyUtil.combination("isc_metadata_schema", D.l(data.get("fsource_schema")), 1));
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    @Override
    public List<String> getDownStreamList() {
        // Entries are appended to the list that getEvcMeta returns, so that list must be mutable.
        List<String> downList = TopologyUtil.getEvcMeta("isc_data_copy_trigger", id);
        addSchema(downList);
        addDownTrigger(downList);
        return downList;
    }

    /**
     * Mirrors queryUpTrigger, but this trigger is on the fid side of T_ISCB_NEXT_TASKS. The join
     * gives each successor's enable flag.
     */
    private void addDownTrigger(List<String> downList) {
        String sql = "select a.fnext_task,b.fenable from T_ISCB_NEXT_TASKS a LEFT JOIN T_ISC_DATA_COPY_TRIGGER b on a.fnext_task = b.fid where a.fid = " + id;
        Connection cn = TX.getConnection("ISCB", false);
        try {
            ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.emptyList(), Collections.emptyList());
            for (DataRow data = reader.read(); data != null; data = reader.read()) {
                downList.add(TopologyUtil.combination("isc_data_copy_trigger", D.l(data.get("fnext_task")), data.get("fenable")));
            }
        } finally {
            DbUtil.close(cn, true);
        }
    }

    /**
     * Adds the data-copy scheme that owns this trigger, with enable fixed at 1. A trigger record
     * must exist for this id.
     */
    private void addSchema(List<String> downList) {
        QFilter qFilter = new QFilter("id", "=", id);
        DynamicObject trigger = QueryServiceHelper.queryOne("isc_data_copy_trigger", "data_copy", new QFilter[]{qFilter});
        downList.add(TopologyUtil.combination("isc_data_copy", trigger.getLong("data_copy"), 1));
    }

}
