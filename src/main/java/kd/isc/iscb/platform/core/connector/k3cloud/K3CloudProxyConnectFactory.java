/*
 * Implements a connection factory that, for each metadata, query, business-action, test and
 * attachment call, builds a new K3CloudProxyContext from the connection's config and hands the
 * work to helper classes. Script-based service calls use a different path: they take a session
 * from K3ApiCookieCache with the compiled login script and run the compiled invoke script.
 * bindScript must therefore run before callService, because the script fields stay null until
 * then. Failures in query, doBizAction and callService are passed to ConnectionWrapper.rewrite
 * together with the connection and then rethrown. Service info, data-table actions, data handlers
 * and event binding all throw UnsupportedOperationException.
 */
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.AttachUtil;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentInputStream;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentOutputStream;
import kd.isc.iscb.platform.core.connector.k3cloud.attachment.K3CloudAttachmentUtil;
import kd.isc.iscb.platform.core.connector.k3cloud.cookie.CookieCache;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.EntityInfo;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.EnumInfo;
import kd.isc.iscb.platform.core.connector.k3cloud.metadata.K3CloudUtil;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.script.Script;

public final class K3CloudProxyConnectFactory implements ExtensibleConnectionFactory {

	static {
		// Runs once when the class loads, so it always happens before any bindScript call compiles
		// a script.
		Functions.init();
	}

	/**
	 * Set by bindScript and used by callService to get or create the session.
	 */
	private Script loginScript;

	private Script invokeScript;

	private Script refreshScript;

	@Override
	public void bindScript(String loginScript, String refreshScript, String invokeScript, String testScript,
			String extensions) {
		// All three scripts are compiled on every bind, and each call replaces any previously
		// bound script.
		this.loginScript = Script.compile(loginScript);
		this.invokeScript = Script.compile(invokeScript);
		this.refreshScript = Script.compile(refreshScript);
	}

	@Override
	public ConnectionWrapper create(DynamicObject cfg) {
		return new K3CloudConnectionWrapper(this, cfg);
	}

	@Override
	public void test(ConnectionWrapper cn) {
		DynamicObject cfg = cn.getConfig();
		// The test passes when neither the test-script check nor the connection attempt throws.
		WebApiConnectionFactory.checkWebApiTestScript(cfg, getClass());
		K3CloudProxyContext ctx = new K3CloudProxyContext(cfg);
		CookieCache.connectCloud(ctx);
	}

	@Override
	public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		return K3CloudUtil.getMetaList(ctx);
	}

	@Override
	public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String name) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		return EntityInfo.getEntityInfo(ctx, name);
	}

	@Override
	public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String name) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		return EnumInfo.getEnumInfo(ctx, name);
	}

	@Override
	public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		try {
			return QueryCloudData.get(ctx, entity, requires, filter, orderBy);
		} catch (Exception e) {
			// rewrite receives the exception and the connection, and the same exception object is
			// then rethrown; this needs no throws clause because the try block throws only
			// unchecked exceptions.
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, String proxy_user) {
		try {
			// Uses an empty map for targetActionParams, so this overload behaves exactly like the
			// fuller one with no target action parameters.
			return doBizAction(cn, entity, data, judgeFields, actions, Collections.emptyMap(), proxy_user);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	@Override
	public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data,
			Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams,
			String proxy_user) {
		K3CloudProxyContext ctx = new K3CloudProxyContext(cn.getConfig());
		try {
			return K3CloudBizAction.doBizAction(ctx, entity, data, judgeFields, actions, targetActionParams,
					proxy_user);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	@Override
	public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxyUser) {
		DynamicObject cfg = cn.getConfig();
		// The session is resolved from the config with the login script, and the context map built
		// from it is then extended with the $service, $params and $proxy_user keys that the invoke
		// script reads.
		Object session = K3ApiCookieCache.get(cfg, loginScript);
		Map<String, Object> ctx = K3ApiCookieCache.createContext(cfg, session);
		ctx.put("$service", service);
		ctx.put("$params", params);
		ctx.put("$proxy_user", proxyUser);
		try {
			// If bindScript has not run, invokeScript is null and this call fails.
			return invokeScript.eval(ctx);
		} catch (Exception e) {
			ConnectionWrapper.rewrite(e, cn);
			throw e;
		}
	}

	/**
	 * Package-private, unlike the public getter for the refresh script below.
	 */
	Script getLoginScript() {
		return loginScript;
	}

	public Script getRefreshScript() {
		return refreshScript;
	}

	@Override
	public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String shortName) {
		// The next unsupported operations throw at once, with fixed messages, before touching the
		// connection.
		throw new UnsupportedOperationException("星空连接器不支持获取API元数据。");
	}

	@Override
	public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable,
			Map<String, Pair<Table, String>> entryTables, Map<String, List<String>> judgeFields, List<String> actions) {
		throw new UnsupportedOperationException("星空连接器不支持数据表查询。");
	}

	@Override
	public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data,
			Map<String, List<String>> judgeFields, String proxy_user) {
		throw new UnsupportedOperationException("星空连接器不支持调用数据处理类。");
	}

	@Override
	public void detachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId,
			String params) {
		throw new UnsupportedOperationException("星空连接器不支持解除事件绑定。");
	}

	@Override
	public void attachEvents(ConnectionWrapper cn, String iscHub, EventBindingUtil.TriggerType type, long triggerId,
			String entityName, String[] registerOperate, Map<String, Object> query) {
		throw new UnsupportedOperationException(
				"星空不支持事件触发，请使用 定时启动 增量集成，或星空单据二开主动调用集成云的启动方案/集成方案转API推送数据。");

	}

	@Override
	public boolean supportsRemoteDeploy() {
		return false;
	}

	@Override
	public boolean hasMetaData(String name, String cn_or_en, ConnectionWrapper cnn) {
		// The result depends only on cn_or_en; for example, "ENTITY" and "ENUM" give true and any
		// other constant gives false. A string that is not a constant name makes valueOf throw
		// IllegalArgumentException, and a null string makes it throw NullPointerException.
		MetaType metaType = MetaType.valueOf(cn_or_en);
		switch (metaType) {
		case ENTITY:
			return true;
		case ENUM:
			return true;
		default:
			return false;
		}
	}
	
	@Override
	public boolean supportsAttachment(ConnectionWrapper connection) {
		// Returns true for every connection without checking its config.
		return true;
	}
	
	@Override
	public boolean isAttachmentChanged(ConnectionWrapper connection, Map<String, Object> fileInfo, String md5Code) {
		K3CloudProxyContext	ctx = new K3CloudProxyContext(connection.getConfig());
		return K3CloudAttachmentUtil.isAttachmentChanged(ctx, fileInfo, md5Code);
	}
	
	@Override
	public AbstractInputStream getAttachmentReader(ConnectionWrapper connection, Map<String, Object> fileInfo) {
		K3CloudProxyContext	ctx = new K3CloudProxyContext(connection.getConfig());
		return new K3CloudAttachmentInputStream(ctx, fileInfo);
	}

	@Override
	public AbstractOutputStream getAttachmentWriter(ConnectionWrapper connection, Map<String, Object> fileInfo) {
		K3CloudProxyContext	ctx = new K3CloudProxyContext(connection.getConfig());
		// The block size comes from AttachUtil rather than from the connection's config.
		return new K3CloudAttachmentOutputStream(ctx, fileInfo, AttachUtil.getBlockSize());
	}
}
