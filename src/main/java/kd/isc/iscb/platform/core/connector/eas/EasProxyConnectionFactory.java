/*
 * Connects to Kingdee EAS through the ISC proxy web application deployed in it. Metadata, tests,
 * events, SQL queries and speed tests go through RemoteSystem on an EasProxyContext. Entity reads
 * and writes, services, data handlers, callbacks, BOTP, log removal and undeploy are sent as
 * command maps through call. Deploy and permission pushes go straight to the eas Util. Every
 * remote step starts by calling ensureFluidControl on the wrapper: ctx does it for all
 * RemoteSystem and command calls, and deploy and pushPermission do it themselves because they
 * bypass ctx.
 */
package kd.isc.iscb.platform.core.connector.eas;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.HttpConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.client.RemoteSystem;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Connection type "eas": Kingdee EAS through the ISC proxy web application deployed in it. Metadata, tests and
 * events use the common remote protocol ({@link RemoteSystem}); entity work is sent as proxy commands through
 * {@link EasProxyContext}.
 */
public class EasProxyConnectionFactory implements ConnectionFactory, HttpConnectionFactory {

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		// The wrapper's own SQL runs over a JDBC-style connection that RemoteSystem builds on a
		// fresh proxy context for this wrapper, so each query also passes the fluid control in
		// ctx.
		return new ConnectionWrapper(this, cfg) {
			@Override
			public ObjectReader<DataRow> executeQuery(String sql, List<Object> values, List<Integer> types) {
				return DbUtil.executeQuery(RemoteSystem.getConnection(ctx(this)), sql, values, types);
			}
		};
	}

	@Override
	public String getHttpURL(DynamicObject cfg) {
		// Takes the text of the URI from Util.generateURI and drops its last character.
		String url = Util.generateURI(cfg).toString();
		return url.substring(0, url.length() - 1);
	}

	/**
	 * A new context is built from the wrapper's config on every call, so config changes show up on
	 * the next call; ensureFluidControl runs first so no request leaves before it.
	 */
	private static EasProxyContext ctx(ConnectionWrapper cn) {
		cn.ensureFluidControl();
		return new EasProxyContext(cn.getConfig());
	}

	/**
	 * args are name/value pairs: even positions are String keys, odd positions their values, so
	 * call(cn, "query", "entity", "T") sends {command=query, entity=T}. An odd count fails at
	 * args[i + 1], and a non-String key fails the cast.
	 */
	private static Object call(ConnectionWrapper cn, String command, Object... args) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("command", command);
		for (int i = 0; i < args.length; i += 2) {
			data.put((String) args[i], args[i + 1]);
		}
		return ctx(cn).invoke(data);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		RemoteSystem.test(ctx(cn));
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		return RemoteSystem.getMetaList(ctx(cn));
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		Util.checkEntityName(name);
		return RemoteSystem.getEntityInfo(ctx(cn), name);
	}

	@Override
	public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		return RemoteSystem.getEnumInfo(ctx(cn), name);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service) {
		// Asks the proxy for a service description; the reply must be a map, or the cast fails.
		return (Map<String, Object>) call(cn, "get_service_info", "name", service);
	}

	@Override
	public boolean hasMetaData(String metaFullname, String type, ConnectionWrapper cn) {
		// Every meta type except STRUCT is treated as having metadata.
		return !MetaType.STRUCT.name().equals(type);
	}

	@SuppressWarnings("unchecked")
	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		Util.checkEntityName(entity);
		// The proxy replies with the whole result at once, so the reader below only walks a list
		// already in memory.
		Object rows = call(cn, "query", "entity", entity, "requires", requires, "filter", filter, "order_by", orderBy);
		// Any reply that is not a List, including null, gives an empty reader rather than an
		// error.
		final List<Map<String, Object>> list = rows instanceof List ? (List<Map<String, Object>>) rows : Collections.<Map<String, Object>> emptyList();
		return new ObjectReader<Map<String, Object>>() {
			private final Iterator<Map<String, Object>> it = list.iterator();

			@Override
			public Map<String, Object> read() {
				// Returns null once the list is used up, which ends the read loop.
				return it.hasNext() ? it.next() : null;
			}

			@Override
			public int getTotalCount() {
				return list.size();
			}

			// Nothing to release: the rows are already loaded.
			@Override
			public void close() {
			}
		};
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		// Sends an empty parameter map instead of null, so the proxy always gets a "params" entry.
		return doBizAction(cn, entity, data, judgeFields, actions, Collections.<String, Object> emptyMap(), proxy_user);
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
		Util.checkEntityName(entity);
		// Sends the entity, data, judge fields, actions, parameters and proxy user as one
		// "do_biz_action" command, and the reply becomes one Response.
		return response(call(cn, "do_biz_action", "entity", entity, "data", data, "judge_fields", judgeFields, "actions", actions, "params", targetActionParams, "proxy_user", proxy_user));
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, String proxy_user) {
		return doBatchBizAction(cn, entity, batch, pk, judgeFields, action, Collections.<String, Object> emptyMap(), proxy_user);
	}

	@Override
	public List<Response> doBatchBizAction(ConnectionWrapper cn, String entity, List<Map<String, Object>> batch, String pk, Map<String, List<String>> judgeFields, String action, Map<String, Object> targetActionParams, String proxy_user) {
		Util.checkEntityName(entity);
		// The whole batch travels as a single "do_batch_biz_action" command.
		Object result = call(cn, "do_batch_biz_action", "entity", entity, "batch", batch, "pk", pk, "judge_fields", judgeFields, "action", action, "params", targetActionParams, "proxy_user", proxy_user);
		// The list length follows the reply, not the batch: if the reply is not a List the result
		// is empty, and if the reply is shorter the missing rows have no Response.
		List<Response> list = new ArrayList<Response>(batch.size());
		if (result instanceof List) {
			for (Object r : (List<?>) result) {
				list.add(response(r));
			}
		}
		return list;
	}

	@Override
	public boolean supportsBizBatchAction(ConnectionWrapper cn) {
		return true;
	}

	/** {id, type, entry_mapping} or {id, error} */
	@SuppressWarnings("unchecked")
	private static Response response(Object result) {
		// A reply that is not a map is read as an empty map, so it gives a Response with a null id
		// and type UNKNOWN.
		Map<String, Object> r = result instanceof Map ? (Map<String, Object>) result : Collections.<String, Object> emptyMap();
		String error = D.s(r.get("error"));
		// A non-null "error" makes the row a failure, whatever "type" says.
		if (error != null) {
			return new Response(D.s(r.get("id")), error);
		}
		String type = D.s(r.get("type"));
		SaveDataType t = SaveDataType.UNKNOWN;
		// Matches the type name ignoring case, so "insert" gives INSERT; a missing or unknown name
		// stays UNKNOWN.
		for (SaveDataType s : SaveDataType.values()) {
			if (s.name().equalsIgnoreCase(type)) {
				t = s;
			}
		}
		// entry_mapping is cast unchecked; it is expected to map names to strings.
		return new Response(D.s(r.get("id")), t, (Map<String, String>) r.get("entry_mapping"));
	}

	@Override
	public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
		return call(cn, "call_service", "service", service, "params", params, "proxy_user", proxyUser);
	}

	@Override
	public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> judgeFields, String proxy_user) {
		return response(call(cn, "call_data_handler", "handler", targetDataHandler, "data", data, "judge_fields", judgeFields, "proxy_user", proxy_user));
	}

	@Override
	public void invokeCallbackHandler(ConnectionWrapper cn, String callbackHandler, Map<String, Object> response) {
		call(cn, "invoke_callback_handler", "handler", callbackHandler, "response", response);
	}

	@Override
	public boolean supportsEvent() {
		return true;
	}

	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
		RemoteSystem.attachEvents(ctx(cn), iscHub, type, triggerId, entity, events, requires);
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
		RemoteSystem.detachEvents(ctx(cn), iscHub, type, triggerId, entity);
	}

	@Override
	public void rePushEventData(ConnectionWrapper cn, List<Object> ids) {
		RemoteSystem.rePushEventData(ctx(cn), ids);
	}

	@Override
	public boolean supportsRemoteDeploy() {
		return true;
	}

	@Override
	public void deploy(ConnectionWrapper cn, String ierpServerURL, String adminPassword, PermissionMode mode) {
		// Does not go through ctx, so fluid control is checked here.
		cn.ensureFluidControl();
		Util.deploy(cn.getConfig(), ierpServerURL, adminPassword, mode);
	}

	@Override
	public void undeploy(ConnectionWrapper cn, String iscHub, String ierpServerURL, String adminPassword) {
		// Sends a key made by Util.generateKey from the admin password and the config's algorithm,
		// not the password itself.
		call(cn, "remote_undeploy", "isc_hub", iscHub, "ierp_server_url", ierpServerURL,
				"admin_key", Util.generateKey(adminPassword, Util.getAlgorithm(cn.getConfig())));
	}

	@Override
	public void pushPermission(ConnectionWrapper cn, Map<Object, Object> permission, String adminPassword) {
		cn.ensureFluidControl();
		Util.pushPermission(cn.getConfig(), permission, adminPassword);
	}

	/** params: keep_days, isc_hub; returns the number of removed event logs */
	@Override
	public int removeLogs(ConnectionWrapper cn, Map<String, Object> params) {
		// The reply goes through D.i to give the count of removed logs.
		return D.i(call(cn, "remove_logs", "keep_days", params.get("keep_days"), "isc_hub", params.get("isc_hub")));
	}

	@Override
	public String netSpeedTest(ConnectionWrapper cn) {
		return RemoteSystem.netSpeedTest(ctx(cn));
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> invokeBotp(ConnectionWrapper cn, String botpNumber, List<String> idList, String proxyUser, Map<String, Object> extendInfo) {
		// The hub comes from the link's config, not from a caller argument.
		Object r = call(cn, "invoke_botp", "botp", botpNumber, "ids", idList, "proxy_user", proxyUser, "extend_info", extendInfo,
				"isc_hub", ConnectorUtil.getIscHub(cn.getConfig()));
		// A reply that is not a List gives an empty list.
		return r instanceof List ? (List<String>) r : Collections.<String> emptyList();
	}

	@Override
	public boolean supportsAttachment(ConnectionWrapper cn) {
		return false;
	}
}
