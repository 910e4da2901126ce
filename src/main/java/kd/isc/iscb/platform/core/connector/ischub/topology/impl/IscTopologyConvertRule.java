/*
 * Value conversion rule node. Upstream gathers, in this order, the service flows referencing the
 * rule as a resource, the data copies whose mapping rows use the rule, and the isc_apic_by_vc APIs
 * bound to it. Downstream holds the rule's source and target metadata schemas.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

public class IscTopologyConvertRule extends AbstractIscTopology implements Const {

	public IscTopologyConvertRule(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<String>();
		TopologyUtil.addFlowIDList(upList, ISC_VALUE_CONVER_RULE, id);
		addDataCopyIDList(upList);
		queryUpApi(upList);
		return upList;
	}
	
	/**
	 * 上游节点 api
	 */
	private void queryUpApi(List<String> upList){
		QFilter qFilter = new QFilter("value_conver_rule.id", "=", id);//转换规则类型
        // The raw enable value is passed rather than formatEnable's result, so an empty value goes
        // into the node string as it is.
        DynamicObjectCollection collection = QueryServiceHelper.query("isc_apic_by_vc", ID + ',' + ENABLE, new QFilter[]{qFilter});
        for(DynamicObject api : collection){
        	upList.add(TopologyUtil.combination("isc_apic_by_vc", api.getLong(ID), api.get(ENABLE)));
        }
	}

	public void addDataCopyIDList(List<String> upList) {
		String sql = "SELECT fid FROM t_iscb_data_copy_mapping WHERE fvalue_conver_rule = ?";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, Collections.singletonList(id), Collections.singletonList(Types.BIGINT));
			// A data copy with several mapping rows using this rule yields several rows, so ids
			// are collected in a set and each copy is added once; the set's iteration order is
			// unspecified.
			Set<Long> set = new HashSet<Long>();
			for (DataRow data = reader.read(); data != null; data = reader.read()) {
				long fid = D.l(data.get("fid"));
				set.add(fid);
			}
			for (Long l : set) {
				// Data copy nodes carry enable 1 without reading the copy's own state.
				upList.add(TopologyUtil.combination(ISC_DATA_COPY, l, 1));
			}
		} finally {
			DbUtil.close(cn, true);
		}
	}
	
	@Override
	public List<String> getDownStreamList() {
		List<String> downList = new ArrayList<String>();
		addMeta(downList);
		return downList;
	}
	
	/**
	 * 构造转换规则下游元数据
	 */
	private void addMeta(List<String> downList){
		QFilter filter = new QFilter(ID, "=", id);
		DynamicObject converRule = QueryServiceHelper.queryOne(ISC_VALUE_CONVER_RULE, "source_data_schema,target_data_schema", new QFilter[] { filter });
		// A schema id of 0 or less adds no node; for example, source 0 and target 77 give only
		// "isc_metadata_schema,77,1".
		if(converRule.getLong("source_data_schema") > 0){
			downList.add(TopologyUtil.combination(ISC_METADATA_SCHEMA, converRule.getLong("source_data_schema"), 1));
		}
		if(converRule.getLong("target_data_schema") > 0){
			downList.add(TopologyUtil.combination(ISC_METADATA_SCHEMA, converRule.getLong("target_data_schema"), 1));
		}
	}
	
	
}
