/*
 * Data copy node. Upstream lists, in order, its triggers, the service flows and script APIs that
 * reference it as a resource, and the isc_apic_by_dc_schema APIs bound to it. Downstream lists its
 * source and target metadata schemas, followed by the conversion rules used by its mapping rows.
 */
package kd.isc.iscb.platform.core.connector.ischub.topology.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.ischub.topology.Const;
import kd.isc.iscb.platform.core.connector.ischub.topology.TopologyUtil;

public class IscTopologyDataCopy extends AbstractIscTopology implements Const {

	public IscTopologyDataCopy(long id) {
		super(id);
	}

	@Override
	public List<String> getUpStreamList() {
		List<String> upList = new ArrayList<String>();
		//添加触发器节点
		queryUpTrigger(upList);
		TopologyUtil.addFlowIDList(upList, ISC_DATA_COPY, id);
		TopologyUtil.addScriptApiIDList(upList, ISC_DATA_COPY, id);
		queryUpApi(upList);
		return upList;
	}
	
	
	/**
	 * 上游节点 api
	 */
	private void queryUpApi(List<String> upList){
		QFilter qFilter = new QFilter("schema.id", "=", id);//集成方案
        DynamicObjectCollection collection = QueryServiceHelper.query("isc_apic_by_dc_schema", ID + ',' + ENABLE, new QFilter[]{qFilter});
        for(DynamicObject api : collection){
        	// The raw enable value is passed, so an empty one is written as is rather than mapped
        	// to 0.
        	upList.add(TopologyUtil.combination("isc_apic_by_dc_schema", api.getLong(ID), api.get(ENABLE)));
        }
	}
	
	/**
	 * 添加触发器上游节点
	 */
	private void queryUpTrigger(List<String> upList){
		QFilter filter = new QFilter("data_copy.id", "=", id);
		DynamicObjectCollection triggers = QueryServiceHelper.query(ISC_DATA_COPY_TRIGGER, ID+",enable", new QFilter[] { filter });
		for(DynamicObject trigger : triggers){
			// Triggers go through formatEnable, so an empty enable becomes 0.
			upList.add(TopologyUtil.combination(ISC_DATA_COPY_TRIGGER, trigger.getLong(ID), TopologyUtil.formatEnable(trigger)));
		}
	}
	
	@Override
	public List<String> getDownStreamList() {
		List<String> downList = new ArrayList<String>();
		addMeta(downList);
		addConverRule(downList);
		return downList;
	}
	
	/**
	 * 构造转换规则
	 */
	private void addConverRule(List<String> downList){
		// The whole record is loaded so its mapping_entries can be walked. A rule used by several
		// rows is added once per row, with no deduplication.
		DynamicObject dataCopy= BusinessDataServiceHelper.loadSingle(id, "isc_data_copy");
		DynamicObjectCollection mapping_entries = dataCopy.getDynamicObjectCollection("mapping_entries");
		for(DynamicObject obj : mapping_entries){
			DynamicObject rule = (DynamicObject)obj.get("value_conver_rule");
			if(rule != null){
				downList.add(TopologyUtil.combination(ISC_VALUE_CONVER_RULE, rule.getLong(ID), 1));
			}
		}
	}
	
	/**
	 * 构造元数据
	 */
	private void addMeta(List<String> downList){
		QFilter filter = new QFilter(ID, "=", id);
		DynamicObject dataCopy = QueryServiceHelper.queryOne(ISC_DATA_COPY, "source_schema,target_schema", new QFilter[] { filter });
		// Both schema nodes are always added, without the greater-than-zero check that the
		// conversion rule node applies, so a schema id of 0 still yields a node.
		downList.add(TopologyUtil.combination(ISC_METADATA_SCHEMA, dataCopy.getLong("source_schema"), 1));
		downList.add(TopologyUtil.combination(ISC_METADATA_SCHEMA, dataCopy.getLong("target_schema"), 1));
	}

}
