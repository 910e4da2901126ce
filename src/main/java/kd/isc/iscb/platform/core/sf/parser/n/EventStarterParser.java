/*
 * Validates an event-start node and registers an EventStarter as the flow's starter, binding the
 * flow to business-object events on an external connection. parse checks that an assignment
 * variable is chosen and exists, that events are selected, and that the data_schema resource is an
 * integration object, then records whether the variable's type is a collection. EventStarter keeps
 * the node's settings map and the resource's object; enable attaches the selected events for this
 * flow on the connection reached through the object's data source, and disable detaches them. Both
 * push a resource license first and pop it in a finally block, so it is undone even when attaching
 * fails.
 */
package kd.isc.iscb.platform.core.sf.parser.n;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.util.Assert;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.Resource;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.platform.core.sf.parser.NodeParser;
import kd.isc.iscb.platform.core.sf.res.MetaSchemaResource;
import kd.isc.iscb.platform.core.sf.runtime.n.EventWaitingUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.dt.CollectionDataType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;

public class EventStarterParser implements NodeParser, Const {

	@Override
	public void parse(NodeBuilder node, Map<String, Object> item) {

		long flowDefId = ServiceFlowParser.getServiceFlowId(node.getFlowBuilder());
		String varName = D.s(item.get("variables_value"));
		if (varName == null) {
			throw new IscBizException("请选择事件启动节点[" + node.getTitle() + "]中的赋值变量");
		}
		VariableBuilder variableBuilder = node.getFlowBuilder().getVariable(varName);
		if (variableBuilder == null) {
			throw new IscBizException("事件启动节点[" + node.getTitle() + "]中的赋值变量[" + varName + "]不存在");
		}

		String billEvents = D.s( item.get("bill_events") );
		// A value shorter than three characters counts as no selection, the same threshold
		// EventWaitingParser uses.
		if( billEvents == null || billEvents.length() < 3 ){
			throw new IscBizException("事件启动节点[" + node.getTitle() + "]没有选择事件！");

		}

		Resource resource = ServiceFlowParser.getResource(node.getFlowBuilder(), D.s(item.get("data_schema")), node.getTitle());
		Assert.isTrue(resource instanceof MetaSchemaResource, "节点（" + node.getTitle() + "）引用的资源不是集成对象！");

		boolean isVarArray = variableBuilder.getDataType() instanceof CollectionDataType;
		ServiceFlowParser.setStarter(node.getFlowBuilder() , new EventStarter(flowDefId ,item , isVarArray ,resource.getDynamicObject()));
	}

	/**
	 * Holds what enable and disable need: the flow definition id for licensing and binding, the
	 * node settings for events and requirements, and the integration object naming the entity and
	 * data source.
	 */
	public static class EventStarter implements FlowStarter {

		private long flowDefId;

		private Map<String, Object> item;

		private boolean isArray ;

		private DynamicObject meta;

		public EventStarter(long flowDefId , Map<String, Object> item , boolean isVarArray , DynamicObject meta ){
			this.flowDefId = flowDefId;
			this.item = item;
			this.isArray = isVarArray;
			this.meta = meta;
		}

		@Override
		public Type getType() {
			return Type.EVENT;
		}

		public DynamicObject getMeta(){
			return this.meta;
		}

		public Map<String, Object> getNodeInfo(){
			// Callers get a read-only view; later changes to the underlying map still show through
			// it.
			return Collections.unmodifiableMap( this.item );
		}

		public String getVarName(){
			return D.s(this.item.get("variables_value"));
		}

		public boolean isVarArray(){
			return this.isArray;
		}

		@Override
		public void enable() {
			String billEvents = D.s( item.get("bill_events") );
			// Events are comma-separated, so "save,audit" yields two events, while a null value
			// yields none.
			String[] events = (billEvents == null ? new String[0] : billEvents.split(","));
			String entity = this.meta.getString("full_name");
			long dataSourceId = this.meta.getLong("group_id");
			// The integration object's group_id is used as the data source id, whose database link
			// selects the connection.
			long dbLink = DataSource.get(dataSourceId).getDbLink();
			ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", this.flowDefId));
			try {

				try(ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
					String iscHub = ConnectorUtil.getIscHub(cn.getConfig());

					Map<String, Object> requires = EventWaitingUtil.initRequiresMap( item );
					EventBindingUtil.TriggerType type = EventBindingUtil.TriggerType.ServiceFlowTrigger ;
					cn.getFactory().attachEvents(cn, iscHub, type ,flowDefId, entity, events, requires );
				}
			} finally {
				ConnectionManager.popResLicense();
			}
		}

		@Override
		public void disable() {
			String entity = this.meta.getString("full_name");
			long dataSourceId = this.meta.getLong("group_id");
			long dbLink = DataSource.get(dataSourceId).getDbLink();
			ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", this.flowDefId));
			try {

				try(ConnectionWrapper cn = ConnectionManager.getConnection(dbLink)) {
					String iscHub = ConnectorUtil.getIscHub(cn.getConfig());
					EventBindingUtil.TriggerType type = EventBindingUtil.TriggerType.ServiceFlowTrigger ;
					// Detaching passes no event list, only the flow id and the entity.
					cn.getFactory().detachEvents(cn, iscHub, type, flowDefId, entity);
				}
			} finally {
				ConnectionManager.popResLicense();
			}
		}
	}

}
