/*
 * Defines the per-database-type contract through which the platform creates ConnectionWrapper
 * instances and runs metadata lookup, querying, business and data actions, service calls, event
 * binding, deployment, attachments and workflow against a connected system. Only create and test
 * must be implemented, and most other operations default to throwing
 * UnsupportedOperationException. Capability probes such as supportsEvent and supportsRemoteDeploy
 * default to false. Overloads that accept targetActionParams by default drop those parameters and
 * delegate to the shorter form, so an implementation that overrides only the shorter form still
 * serves both.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.InitResult;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public interface ConnectionFactory {

	/**
	 * Builds a wrapper from a connection configuration record, and ConnectionManager.getConnection
	 * calls it after choosing the factory by the record's database_type.
	 */
	ConnectionWrapper create(DynamicObject cfg);

	/**
	 * Checks that the wrapper can reach its system, and ConnectionManager.test closes the wrapper
	 * afterwards whether or not this throws.
	 */
	void test(ConnectionWrapper cn);
	
	/**
	 * Defaults to a new empty mutable map, so a type with no metadata listing reports none instead
	 * of failing.
	 */
	default Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		return new HashMap<>();
	}

	default List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		throw new UnsupportedOperationException();
	}

	default Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		throw new UnsupportedOperationException();
	}

	default Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * By default wraps the single result of getServiceInfo in a one-element immutable list, so it
	 * throws whenever getServiceInfo does.
	 */
	default List<Map<String, Object>> getServiceInfoX(ConnectionWrapper cn, String service_name) {
		return Collections.singletonList(getServiceInfo(cn, service_name));
	}

	default ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		throw new UnsupportedOperationException();
	}

	default Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Drops targetActionParams and calls the six-argument form, which itself throws unless
	 * overridden.
	 */
	default Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
		return this.doBizAction(cn, entity, data, judgeFields, actions, proxy_user);
	}

	default List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, String proxy_user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Same delegation as the single-record overload, so targetActionParams is ignored by default.
	 */
	default List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, Map<String, Object> targetActionParams, String proxy_user) {
		return this.doBatchBizAction(cn, entity, batch, pk, judgeFields, action, proxy_user);
	}

	/**
	 * False by default, matching doBatchBizAction, whose default throws.
	 */
	default boolean supportsBizBatchAction(ConnectionWrapper cn){
		return false;
	}

	default Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		throw new UnsupportedOperationException();
	}

	default Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
		throw new UnsupportedOperationException();
	}

	default Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Defaults to false, while attachEvents and detachEvents default to throwing.
	 */
	default boolean supportsEvent() {
		return false;
	}

	default void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
		throw new UnsupportedOperationException();
	}

	default void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Defaults to false, and deploy, undeploy and pushPermission all throw by default.
	 */
	default boolean supportsRemoteDeploy() {
		return false;
	}

	default void deploy(ConnectionWrapper cn, String ierpServerURL, String adminPassword, PermissionMode mode) {
		throw new UnsupportedOperationException();
	}

	default void undeploy(ConnectionWrapper cn, String iscHub, String ierpServerURL, String adminPassword) {
		throw new UnsupportedOperationException();
	}

	default void pushPermission(ConnectionWrapper connector, Map<Object, Object> permission, String adminPassword) {
		throw new UnsupportedOperationException();
	}

	default void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
		throw new UnsupportedOperationException();
	}

	default Map<String, InitResult> checkInitState(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		throw new UnsupportedOperationException();
	}

	default Map<String, InitResult> initEnv(ConnectionWrapper cn, Map<String, Object> data, String adminPassword) {
		throw new UnsupportedOperationException();
	}

	default void invokeCallbackHandler(ConnectionWrapper cn, String callbackHandler, Map<String, Object> response) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The type argument is tested as a suffix of the STRUCT constant's name, so "STRUCT" or "CT"
	 * yields false, a type that is no such suffix yields true, and a null type throws
	 * NullPointerException; metaFullname and cn are not consulted by default.
	 */
	default boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		return !MetaType.STRUCT.name().endsWith(type);
	}

	/**
	 * Unlike the bare throws above, this builds a message naming the system as name(number) from
	 * the wrapper's config, or uses a fixed label when the config is null; invokeBotp and the
	 * workflow methods below repeat this pattern.
	 */
	default void raiseEvent(ConnectionWrapper cn, String handler, Map<String, Object> data) {

		DynamicObject cfg = cn.getConfig();
		String system = cfg == null ? "当前账套" : cfg.get("name") + "(" + cfg.get("number") + ")";
		throw new UnsupportedOperationException("“" + system + "”不支持集成事件通知！");
	}

	/**
	 * Unlike the other supports methods, the default throws instead of answering false.
	 */
	default boolean supportsAttachment(ConnectionWrapper cn) {
		throw new UnsupportedOperationException();
	}

	default boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> fileInfo, String md5Code) {
		throw new UnsupportedOperationException();
	}

	default AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		throw new UnsupportedOperationException();
	}

	default AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> fileInfo) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The default returns null, not an empty list, so callers must check for null.
	 */
	default List<Map<String, Object>> retrieveAttachList(ConnectionWrapper cn, Map<String, Object> invokeParam) {
		return null;
	}

	/**
	 * The default returns -1, which no real count of removed logs can equal.
	 */
	default int removeLogs(ConnectionWrapper cn, Map<String, Object> params) {
		return -1;
	}

	/**
	 * Its message states that only certain connection types support a speed test.
	 */
	default String netSpeedTest(ConnectionWrapper cn) {
		throw new UnsupportedOperationException("只有EAS、苍穹、数据库代理等连接类型支持网速测试");
	}

	default List<String> invokeBotp(ConnectionWrapper cn, String botpNumber, List<String> idList, String proxyUser, Map<String, Object> extendInfo) {
		DynamicObject cfg = cn.getConfig();
		String system = cfg == null ? "当前账套" : cfg.get("name") + "(" + cfg.get("number") + ")";
		throw new UnsupportedOperationException("“" + system + "”不支持Botp调用！");
	}

	default List<WorkflowInfo> initiateWorkflow(ConnectionWrapper cn, String entity, String operation, List<String> idList, String proxyUser, Map<String, Object> extendInfo){
		DynamicObject cfg = cn.getConfig();
		String system = cfg == null ? "当前账套" : cfg.get("name") + "(" + cfg.get("number") + ")";
		throw new UnsupportedOperationException("“" + system + "”不支持触发工作流！");
	}

	/** 查询多个单据的工作流审批状态
	 * 
	 * @param entity 单据标识
	 * @param operation 操作标识
	 * @param idList  单据
	 */
	default List<WorkflowInfo> queryWorkflowState(ConnectionWrapper cn, String entity, String operation, List<String> idList){
		DynamicObject cfg = cn.getConfig();
		String system = cfg == null ? "当前账套" : cfg.get("name") + "(" + cfg.get("number") + ")";
		throw new UnsupportedOperationException("“" + system + "”不支持查询单据的工作流状态！");
	}


	/** 查询多个工作流审批状态
	 */
	default List<WorkflowInfo> getWorkflowState(ConnectionWrapper cn, List<String> workflowInstanceIdList){
		// Uses the same unsupported message text as queryWorkflowState.
		DynamicObject cfg = cn.getConfig();
		String system = cfg == null ? "当前账套" : cfg.get("name") + "(" + cfg.get("number") + ")";
		throw new UnsupportedOperationException("“" + system + "”不支持查询单据的工作流状态！");
	}

	/**
	 * Throws by default, and ConnectionManager.getEventSrc calls it directly.
	 */
	default List<Map<String, Object>> getEventSrcInfo(ConnectionWrapper cn, String name) {
		throw new UnsupportedOperationException();
	}
}
